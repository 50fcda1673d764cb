/*
 * Builds SQL WHERE fragments for email and folder queries from small Selection objects that are
 * combined into a tree and rendered to text by calling getSelection. Leaf nodes hold literal text
 * or a column, operator and value; And, Or and Not nodes render their children and wrap them in
 * parentheses. The Emails and Folders factories read their Source arguments once, when the node is
 * constructed. immutableSelection renders a whole tree a single time and keeps that text. An empty
 * child renders as an empty string and is dropped by And and Or.
 */
package com.pelvitec.Z7.common.pim.selections;

import android.database.DatabaseUtils;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.common.util.StaticSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Selections {
	/**
	 * Renders as the empty string, which And and Or treat as "no condition" and omit.
	 */
	public static final Selection empty = new EmptySelection();

	/**
	 * Calls getSelection on the argument immediately, so the result is fixed text; later changes
	 * to anything the argument reads are not reflected.
	 */
	public static Selection immutableSelection(Selection selectionFactory) {
		return new ImmutableSelection(selectionFactory);
	}

	/**
	 * Renders as "((a) AND (b))"; see BinaryOpChain for how empty children are handled.
	 */
	public static Selection and(Selection... selections) {
		return new And(selections);
	}

	public static Selection or(Selection... selections) {
		return new Or(selections);
	}

	public static Selection not(Selection selections) {
		return new Not(selections);
	}

	public static Selection string(String string) {
		return new StringSelection(string);
	}

	private Selections() {
	}

	/**
	 * Renders the numbers as a parenthesised, comma-separated list, for example 1, 2 gives
	 * "(1,2)".
	 */
	private static Source<String> asSqlSet(long... numbers) {
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		for (long n : numbers) {
			sb.append(n).append(',');
		}
		// Each number is followed by a comma, so the last comma is overwritten with the closing
		// bracket: "(1,2," becomes "(1,2)".
		sb.setCharAt(sb.length() - 1, ')');

		return new StaticSource<>(sb.toString());
	}

	private static class EmptySelection extends StringSelection {
		public EmptySelection() {
			super("");
		}
	}

	private static class StringSelection implements Selection {
		private final String string;

		public StringSelection(String string) {
			this.string = string;
		}

		@Override
		public String getSelection() {
			return string;
		}
	}

	/**
	 * Joins the rendered children with op, wrapping each child and the whole result in
	 * parentheses; children are rendered again on every call.
	 */
	private static class BinaryOpChain implements Selection {
		private String op;
		private List<Selection> selections;

		public BinaryOpChain(String op, Selection[] selections) {
			assert selections != null;
			assert op != null;
			// These checks run only when assertions are enabled; otherwise a null or
			// single-element array passes through.
			assert selections.length > 1;

			this.op = op;
			this.selections = Collections.unmodifiableList(Arrays.asList(selections));
		}

		@Override
		public String getSelection() {
			StringBuilder sb = new StringBuilder(120);
			sb.append('(');
			for (Selection es : selections) {
				String s = es.getSelection();
				// Null or empty children are skipped, so and(string("a=1"), empty, string("b=2"))
				// yields "((a=1) AND (b=2))".
				if (s != null && !"".equals(s)) {
					sb.append('(').append(s).append(')').append(' ').append(op).append(' ');
				}
			}
			// Each appended child ends with " op ", which is op plus two spaces; for AND that is 5
			// characters trimmed from "(a=1) AND " before the closing bracket is added.
			int opSize = op.length() + 2;
			// Only the opening bracket was written, meaning every child was empty, so the whole
			// chain renders as empty and is dropped by any enclosing chain.
			if (sb.length() == 1) {
				return "";
			}
			// remove last op
			sb.setLength(sb.length() - opSize);
			sb.append(')');
			return sb.toString();
		}
	}

	/**
	 * Renders "column op value"; the value is fetched from its Source each time getSelection is
	 * called.
	 */
	private static class ColumnOpValue implements Selection {
		final String column;
		final String op;
		final Source<?> value;

		protected ColumnOpValue(String column, String op, Source<?> value) {
			assert column != null;
			assert op != null;
			this.column = column;
			this.op = op;
			this.value = value;
		}

		protected <K> ColumnOpValue(String column, String op, K value) {
			this(column, op, new StaticSource<K>(value));
		}

		@Override
		public String getSelection() {
			StringBuilder sql = new StringBuilder(column);
			sql.append(' ').append(op).append(' ');
			// appendValueToSql escapes and quotes a non-null value as an SQL string literal and
			// writes NULL for null, so folder id 3 becomes "folder_id = '3'".
			DatabaseUtils.appendValueToSql(sql, value.get());
			return sql.toString();
		}
	}

	/**
	 * Holds text computed once in the constructor, so rendering does not touch the wrapped
	 * selection again.
	 */
	private static class ImmutableSelection implements Selection {
		final String selection;

		public ImmutableSelection(Selection selection) {
			this.selection = selection.getSelection();
		}

		@Override
		public String getSelection() {
			return selection;
		}
	}


	private static class Not implements Selection {
		Selection selection;

		public Not(Selection selection) {
			assert selection != null;
			this.selection = selection;
		}

		@Override
		public String getSelection() {
			// The inner text is placed inside the brackets as is.
			return "NOT(" + selection.getSelection() + ")";
		}
	}

	private static class Or extends BinaryOpChain {
		public Or(Selection[] selections) {
			super("OR", selections);
		}
	}

	private static class And extends BinaryOpChain {
		public And(Selection[] selections) {
			super("AND", selections);
		}
	}

	private static class ContainsString extends ColumnOpValue {
		public ContainsString(String column, String string) {
			// Matches the string anywhere in the column, for example "x" gives "body LIKE '%x%'";
			// LIKE wildcards inside the string are not escaped here.
			super(column, "LIKE", "%" + string + "%");
		}
	}

	public final static class Emails {
		/**
		 * Both constants are rendered once at class initialisation, giving for example
		 * "followup_status != '0'".
		 */
		public static final Selection isFlagged = immutableSelection(new ColumnOpValue("followup_status", "!=", 0));
		public static final Selection isUnread = immutableSelection(new ColumnOpValue("is_unread", "!=", 0));
		
		public static Selection emailId(long emailId) {
			return emailId(new StaticSource<Long>(emailId));
		}

		public static Selection emailId(Source<Long> emailId) {
			return new EmailId(emailId);
		}

		public static Selection accountId(int accountId) {
			return accountId(new StaticSource<Integer>(accountId));
		}

		public static Selection accountId(Source<Integer> accountId) {
			return new AccountId(accountId);
		}

		public static Selection folderId(int folderId) {
			return folderId(new StaticSource<Integer>(folderId));
		}

		public static Selection folderId(Source<Integer> folderId) {
			return new FolderId(folderId);
		}

		public static Selection conversationId(String conversationId) {
			return conversationId(new StaticSource<String>(conversationId));
		}

		private static Selection conversationId(StaticSource<String> conversationId) {
			return new ConversationId(conversationId);
		}

		/**
		 * All three conditions must hold; each is a ColumnOpValue fixed at construction.
		 */
		public static Selection email(long id, int folderId, int accountId) {
			return and(
					emailId(id),
					folderId(folderId),
					accountId(accountId));
		}

		public static Selection emailIdInSet(long... ids) {
			return new EmailIdInSet(ids);
		}

		/**
		 * Matches if the text occurs in any of nine columns, joined with OR.
		 */
		public static Selection search(String s) {
			return Selections.or(
					new BodySearch(s),
					new SubjectSearch(s),
					new FromEmailSearch(s),
					new FromSearch(s),
					new ToSearch(s),
					new CcSearch(s),
					new BccSearch(s),
					new ReplyToSearch(s),
					new HtmlBodySearch(s));
		}

		private static class HtmlBodySearch extends ContainsString {
			public HtmlBodySearch(String s) {
				super("html_body", s);
			}
		}

		private static class PreviewSearch extends ContainsString {
			public PreviewSearch(String s) {
				super("preview", s);
			}
		}

		private static class ReplyToSearch extends ContainsString {
			public ReplyToSearch(String s) {
				super("reply_to", s);
			}
		}

		private static class BccSearch extends ContainsString {
			public BccSearch(String s) {
				super("bcc", s);
			}
		}

		private static class CcSearch extends ContainsString {
			public CcSearch(String s) {
				super("cc", s);
			}
		}

		private static class ToSearch extends ContainsString {
			public ToSearch(String s) {
				super("_to", s);
			}
		}

		private static class FromSearch extends ContainsString {
			public FromSearch(String s) {
				super("_from", s);
			}
		}

		private static class FromEmailSearch extends ContainsString {
			public FromEmailSearch(String s) {
				super("_from_email", s);
			}
		}

		private static class SubjectSearch extends ContainsString {
			public SubjectSearch(String s) {
				super("subject", s);
			}
		}

		private static class BodySearch extends ContainsString {
			public BodySearch(String s) {
				super("body", s);
			}
		}

		private static class EmailIdInSet extends StringSelection {
			public EmailIdInSet(long... emailId) {
				// The id list is rendered eagerly, for example ids 4, 7 give "_id IN (4,7)".
				super("_id IN " + asSqlSet(emailId).get());
			}
		}

		private static class ConversationId extends ColumnOpValue {
			public ConversationId(Source<String> conversationId) {
				// The Source is read here, once, so the rendered id cannot change afterwards.
				super("conversation_id", "=", new StaticSource<String>(conversationId.get()));
			}
		}

		private static class FolderId extends ColumnOpValue {
			public FolderId(Source<Integer> folderId) {
				// The integer is converted to a String, so it is quoted as a string literal when
				// rendered.
				super("folder_id", "=", new StaticSource<String>(folderId.get().toString()));
			}
		}

		private static class AccountId extends ColumnOpValue {
			public AccountId(Source<Integer> accountId) {
				super("account_id", "=", new StaticSource<String>(accountId.get().toString()));
			}
		}

		private static class EmailId extends ColumnOpValue {

			public EmailId(Source<Long> emailId) {
				super("_id", "=", new StaticSource<Long>(emailId.get()));
			}
		}
	}

	public final static class Folders {
		public static Selection specialFolderId(int specialFolderId) {
			return specialFolderId(new StaticSource<Integer>(specialFolderId));
		}

		private static Selection specialFolderId(StaticSource<Integer> specialFolderId) {
			return new SpecialFolderId(specialFolderId);
		}

		private static class SpecialFolderId extends ColumnOpValue {
			public SpecialFolderId(Source<Integer> folderId) {
				// Reads the Source at construction, producing for example "special_id = '4'".
				super("special_id", "=", new StaticSource<String>(folderId.get().toString()));
			}
		}
	}

}
