/*
 * Holds one email's fields in the key/value store inherited from EmailBase, with typed accessors
 * that go through addItem and getItem, and renders the message as MIME. writeMIME writes the
 * headers, then either a lone base64 UTF-8 text body or, when any attachment has a content stream,
 * a multipart body whose text part and base64 attachments are separated by a generated boundary.
 * The header helpers fold long values near 76 columns. The private writers share one buffered
 * stream with a character writer and flush the writer before raw bytes go out. toString shortens
 * personal fields through appendMasked.
 */
package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.eas.util.Base64;
import com.pelvitec.eas.util.Base64OutputStream;
import com.pelvitec.eas.util.EncoderUtil;
import com.pelvitec.eas.util.IOUtils;
import com.pelvitec.eas.util.TempFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EmailMessage extends EmailBase implements EmailFlags {
	/**
	 * With MASK_VISIBLE_TAIL, sets how much of a masked value appendMasked keeps; values of at
	 * most 3 + 2 = 5 characters are shown whole.
	 */
	private static final int MASK_VISIBLE_HEAD = 3;

	private static final int MASK_VISIBLE_TAIL = 2;
	
	public EmailMessage(String serverId) {
		super(serverId);
	}
	
	public EmailMessage() {
		super();
	}

	public void setFrom(Address address) {
		addItem(EMAIL_FROM, address);
	}

	public Address getFrom() {
		return (Address) getItem(EMAIL_FROM);
	}

	public void setTo(Address[] address) {
		addItem(EMAIL_TO, address);
	}

	public Address[] getTo() {
		return (Address[]) getItem(EMAIL_TO);
	}

	public void setCC(Address[] value) {
		addItem(EMAIL_CC, value);
	}

	public Address[] getCC() {
		return (Address[]) getItem(EMAIL_CC);
	}

	public void setBCC(Address[] value) {
		addItem(EMAIL_BCC, value);
	}

	public Address[] getBCC() {
		return (Address[]) getItem(EMAIL_BCC);
	}

	public void setReplyTo(Address[] value) {
		addItem(EMAIL_REPLY_TO, value);
	}

	public Address[] getReplyTo() {
		return (Address[]) getItem(EMAIL_REPLY_TO);
	}

	public void setSender(Address address) {
		addItem(EMAIL_SENDER, address);
	}

	public Address getSender() {
		return (Address) getItem(EMAIL_SENDER);
	}

	public void setDisplayName(String friendly) {
		addItem(EMAIL_DISPLAY_NAME, friendly);
	}

	public String getDisplayName() {
		return getString(EMAIL_DISPLAY_NAME);
	}

	public void setTimeStamp(long value) {
		addItem(EMAIL_TIMESTAMP, value);
	}

	public Long getTimeStamp() {
		return getLong(EMAIL_TIMESTAMP);
	}

	public void setSubject(String value) {
		addItem(EMAIL_SUBJECT, value);
	}

	public String getSubject() {
		return getString(EMAIL_SUBJECT);
	}

	public void setText(String text) {
		// The stored body size follows the text's length in chars, and a null text stores 0, so
		// setting text always overwrites any earlier existing body size.
		setExistingBodySize(text == null ? 0 : text.length());
		addItem(EMAIL_TEXT, text);
	}

	public String getText() {
		return getString(EMAIL_TEXT);
	}

	public void setPreview(String preview) {
		addItem(EMAIL_PREVIEW, preview);
	}

	public String getPreview() {
		return getString(EMAIL_PREVIEW);
	}

	public void setMeetingRequest(EasMeetingRequest meetingRequest) {
		addItem(EMAIL_MEETING_REQUEST, meetingRequest);
	}

	public EasMeetingRequest getMeetingRequest() {
		return (EasMeetingRequest) getItem(EMAIL_MEETING_REQUEST);
	}

	public boolean isHtml() {
		return getBoolean(EMAIL_HTML, false);
	}

	public void setIsHtml(boolean isHtml) {
		addItem(EMAIL_HTML, isHtml);
	}

	@Override
	public String getClientId() {
		return getString(EMAIL_LOCAL_ID);
	}

	@Override
	public void setClientId(String id) {
		addItem(EMAIL_LOCAL_ID, id);
	}

	public void addFlag(int flag) {
		// Flags only accumulate by OR, and nothing here clears a bit; starting from 0, adding
		// FLAG_OUTGOING_MEETING_ACCEPT and then FLAG_RESPONSE_MEETING_DECLINE stores 16 | 256 =
		// 272.
		addItem(EMAIL_FLAG, getFlags() | flag);
	}

	public int getFlags() {
		return getInt(EMAIL_FLAG, 0);
	}

	public boolean hasFlag(int flag) {
		// True when any bit of the argument is set, so passing a mask such as
		// FLAG_INCOMING_MEETING_MASK tests for any of its members; passing 0 always gives false.
		return (getFlags() & flag) != 0;
	}

	public void setAttachments(List<Attachment> attachments) {
		addItem(EMAIL_ATTACHMENTS, attachments);
	}

	public void addAttachment(Attachment attachment) {
		// Null attachments are ignored; a list is created and stored on first use, and each later
		// call appends to whatever getAttachments returns.
		if (attachment != null) {
			List<Attachment> attachments = getAttachments();
			if (attachments == null) {
				attachments = new LinkedList<Attachment>();
				setAttachments(attachments);
			}
			attachments.add(attachment);
		}
	}

	public void setConversationIndex(byte[] conversationInd) {
		addItem(EMAIL_CONVERSATION_INDEX, conversationInd);
	}

	public byte[] getConversationIndex() {
		return (byte[]) getItem(EMAIL_CONVERSATION_INDEX);
	}

	public boolean hasConversationIndex() {
		// A key stored with a null value counts as absent here.
		return containsKey(EMAIL_CONVERSATION_INDEX)
				&& getItem(EMAIL_CONVERSATION_INDEX) != null;
	}

	public void setConversationId(byte[] conversationId) {
		addItem(EMAIL_CONVERSATION_ID, conversationId);
	}

	public byte[] getConversationId() {
		return (byte[]) getItem(EMAIL_CONVERSATION_ID);
	}

	public boolean hasConversationId() {
		return containsKey(EMAIL_CONVERSATION_ID)
				&& getItem(EMAIL_CONVERSATION_ID) != null;
	}

	public boolean isSyncFromSearch() {
		return containsKey(PROPERTY_SYNC_FROM_SEARCH)
				&& getBoolean(PROPERTY_SYNC_FROM_SEARCH, false);
	}

	public void setSyncFromSearchProperty(boolean fromSearch) {
		addItem(PROPERTY_SYNC_FROM_SEARCH, fromSearch);
	}

	public SyncItem getOriginalMessage() {
		return (SyncItem) getItem(EMAIL_ORIGINAL_MESSAGE_ID);
	}

	public void setOriginalMessage(SyncItem originalMessage) {
		addItem(EMAIL_ORIGINAL_MESSAGE_ID, originalMessage);
	}

	public List<Attachment> getAttachments() {
		return (List<Attachment>) getItem(EMAIL_ATTACHMENTS);
	}

	@Deprecated
	public byte[] getMIMEMessage() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeMIME(out);
			return out.toByteArray();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public InputStream getMIMEMessageInputStream() throws IOException {
		// writeMIME finishes before the input stream is opened, so a reader sees the complete
		// message.
		TempFile streamedTempFile = new TempFile();
		writeMIME(streamedTempFile.getOutputStream());
		return streamedTempFile.getInputStream();
	}

	public void writeMIME(OutputStream out) throws IOException {
		// Headers go through the writer and body bytes straight to stream; because both share this
		// buffer, the writer is flushed before every raw write to keep the output in order.
		BufferedOutputStream stream = new BufferedOutputStream(out, 1024);
		Writer writer = new OutputStreamWriter(stream);
		// The US locale keeps day and month names in English whatever the default locale is; with
		// no stored timestamp the current time is used.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		Long timeStamp = getTimeStamp();
		String date = dateFormat.format((timeStamp != null) ? new Date(
				timeStamp.longValue()) : new Date());
		writeHeader(writer, "Date", date);
		writeEncodedHeader(writer, "Subject", getSubject());
		writeHeader(writer, "Message-ID", getClientId());
		writeAddressHeader(writer, "From", getFrom());
		writeAddressesHeader(writer, "To", getTo());
		writeAddressesHeader(writer, "Cc", getCC());
		writeAddressesHeader(writer, "Bcc", getBCC());
		writeAddressesHeader(writer, "Reply-To", getReplyTo());
		writeHeader(writer, "MIME-Version", "1.0");
		// getImportanceFlag must return 0, 1 or 2 to pick low, normal or high from IMPORTANCE; any
		// other value throws ArrayIndexOutOfBoundsException.
		writeHeader(writer, "Importance", IMPORTANCE[getImportanceFlag()]);
		String text = getText();
		// Only attachments with a content stream count, so a message whose attachments all lack
		// data is written as a single part.
		List<Attachment> attachments = getAttachmentsWithData();
		int attachmentCount = attachments.size();
		boolean multipart = attachmentCount > 0;
		if (!multipart) {
			if (text != null) {
				writeTextWithHeaders(writer, stream, text);
			} else {
				// With neither text nor attachments, no Content-Type is written and this CRLF only
				// ends the header block, leaving the body empty.
				writer.write("\r\n");
			}
		} else {
			StringBuilder sb = new StringBuilder(100);
			sb.append("multipart/");
			// A single attachment with bit 0x1 of mFlags set makes the type multipart/alternative;
			// any other single attachment, or two or more, gives multipart/mixed.
			if (attachmentCount == 1) {
				if ((attachments.get(0).mFlags & 0x1) != 0)
					sb.append("alternative");
				else
					sb.append("mixed");
			} else {
				sb.append("mixed");
			}
			sb.append("; boundary=\"");
			// The boundary is a fixed prefix plus System.nanoTime, so it differs between calls;
			// the same string opens each part and, with a trailing "--", closes the body.
			String multipartBoundary = new StringBuilder()
					.append("--_com.android.email_").append(System.nanoTime())
					.toString();
			sb.append(multipartBoundary).append('"');
			writeHeader(writer, "Content-Type", sb.toString());
			writer.write("\r\n");

			if (text != null) {
				writeBoundary(writer, multipartBoundary, false);
				writeTextWithHeaders(writer, stream, text);
			}
			for (Attachment attachment : attachments) {
				writeBoundary(writer, multipartBoundary, false);
				writeOneAttachment(writer, stream, attachment);
				// Ends the attachment part; writeOneAttachment has already ended its base64 data
				// with CR LF, so a blank line comes before the next boundary.
				writer.write("\r\n");
			}
			writeBoundary(writer, multipartBoundary, true);
		}
		// Flushing the writer pushes its text into the buffered stream and on to out; neither
		// stream is closed, so out stays open for the caller.
		writer.flush();
		out.flush();
	}

	/**
	 * Returns a new list, so removing from it leaves the stored attachments unchanged; it is empty
	 * rather than null when no attachments are stored.
	 */
	public List<Attachment> getAttachmentsWithData() {
		List<Attachment> attachments = getAttachments();
		LinkedList<Attachment> withData = new LinkedList<Attachment>();
		if (attachments != null) {
			for (Attachment ea : attachments) {
				if (ea.getContentStream() != null) {
					withData.add(ea);
				}
			}
		}
		return withData;
	}

	private void writeOneAttachment(Writer writer, OutputStream out,
			Attachment attachment) throws IOException {
		// The name parameter goes on a continuation line starting with a space, with mFileName
		// placed inside the quotes as it is.
		writeHeader(writer, "Content-Type", attachment.mMimeType
				+ ";\n name=\"" + attachment.mFileName + "\"");
		writeHeader(writer, "Content-Transfer-Encoding", "base64");
		// Attachments with bit 0x1 of mFlags set get no Content-Disposition, so only the others
		// carry the filename and size there.
		if ((attachment.mFlags & 0x1) == 0) {
			writeHeader(
					writer,
					"Content-Disposition",
					"attachment;\n filename=\"" + attachment.mFileName
							+ "\";\n size=" + Long.toString(attachment.mSize));
		}
		writeHeader(writer, "Content-ID", attachment.mContentId);
		writer.append("\r\n");
		// The headers and the blank line must reach out before the encoded bytes, which are
		// written to out directly.
		writer.flush();
		writeBase64Attachment(out, attachment);
		// Bytes 13 and 10 are CR LF, ending the encoded data.
		out.write(13);
		out.write(10);
		out.flush();
	}

	private void writeBase64Attachment(OutputStream out, Attachment attachment)
			throws IOException {
		Base64OutputStream base64Out = new Base64OutputStream(out, 20);
		IOUtils.copy(attachment.getContentStream(), base64Out);
		base64Out.close();
	}

	private void writeBoundary(Writer writer, String boundary, boolean end)
			throws IOException {
		writer.append("--");
		writer.append(boundary);
		if (end) {
			writer.append("--");
		}
		writer.append("\r\n");
	}

	private void writeHeader(Writer writer, String name, String value)
			throws IOException {
		// A null or empty value drops the whole header line; for example Message-ID is left out
		// until a client id is set.
		if (!isEmptyString(value)) {
			writer.append(name);
			writer.append(": ");
			writer.append(value);
			writer.append("\r\n");
		}
	}

	private void writeEncodedHeader(Writer writer, String name, String value)
			throws IOException {
		if (!isEmptyString(value)) {
			writer.append(name);
			writer.append(": ");
			// The name plus ": " already fills name.length() + 2 columns, 9 for "Subject", so
			// encoding and folding both measure from there.
			writer.append(foldAndEncode(value, name.length() + 2));
			writer.append("\r\n");
		}
	}

	private void writeTextWithHeaders(Writer writer, OutputStream out,
			String text) throws IOException {
		writeHeader(writer, "Content-Type", "text/plain; charset=utf-8");
		writeHeader(writer, "Content-Transfer-Encoding", "base64");
		writer.write("\r\n");

		// The body is encoded as UTF-8 bytes whatever the writer's charset is, matching the
		// charset named in the header above.
		byte[] bytes = text.getBytes("UTF-8");
		// The header lines must reach out before the encoded body bytes written next.
		writer.flush();
		out.write(Base64.encode(bytes, 4));
	}

	private void writeAddressesHeader(Writer writer, String name,
			Address[] addresses) throws IOException {
		if ((addresses != null) && (addresses.length > 0)) {
			writer.append(name);
			writer.append(": ");
			// Address.toHeader joins the addresses into one value, which is folded counting the
			// header name's width, 4 for "To".
			writer.append(fold(Address.toHeader(addresses), name.length() + 2));
			writer.append("\r\n");
		}
	}

	private void writeAddressHeader(Writer writer, String name, Address address)
			throws IOException {
		if (address != null) {
			writer.append(name);
			writer.append(": ");
			writer.append(fold(
					Address.toHeader(new Address[] { address }),
					name.length() + 2));
			writer.append("\r\n");
		}
	}

	private boolean isEmptyString(String value) {
		return (value == null) || (value.length() == 0);
	}

	private String fold(String s, int usedCharacters) {
		int length = s.length();

		// Values that fit within 76 columns after the header name are returned unchanged.
		if (usedCharacters + length <= 76) {
			return s;
		}

		StringBuilder sb = new StringBuilder(76);
		// lastLineBreak is the index where the current output line starts; starting at
		// -usedCharacters counts the header name in the first line's width.
		int lastLineBreak = -usedCharacters;
		int wspIndex = indexOfWsp(s, 0);
		while (true) {
			if (wspIndex == length) {
				sb.append(s.substring(Math.max(0, lastLineBreak)));
				return sb.toString();
			}

			int nextWspIndex = indexOfWsp(s, wspIndex + 1);
			// A break goes before the current whitespace when reaching the next one would make the
			// line longer than 76. With "To: " (used 4) and whitespace at 60 and 80, 80 - (-4) =
			// 84 > 76, so s[0,60) is emitted, then CRLF, and the next line starts with the space
			// at 60. A run with no whitespace is never split.
			if (nextWspIndex - lastLineBreak > 76) {
				sb.append(s.substring(Math.max(0, lastLineBreak), wspIndex));
				sb.append("\r\n");
				lastLineBreak = wspIndex;
			}
			wspIndex = nextWspIndex;
		}
	}

	private String foldAndEncode(String s, int usedCharacters) {
		String encoded = EncoderUtil.encodeIfNecessary(s,
				EncoderUtil.Usage.TEXT_TOKEN, usedCharacters);
		return fold(encoded, usedCharacters);
	}

	private int indexOfWsp(String s, int fromIndex) {
		int len = s.length();
		for (int index = fromIndex; index < len; ++index) {
			char c = s.charAt(index);
			if ((c == ' ') || (c == '\t')) {
				return index;
			}
		}
		// With no whitespace at or after fromIndex, s.length() comes back, the value that makes
		// fold emit the rest and stop.
		return len;
	}

	public void generateClientId() {
		// The random UUID becomes the Message-ID that writeMIME emits.
		setClientId(UUID.randomUUID().toString());
	}

	public int getExistingBodySize() {
		return getInt(EMAIL_EXISTING_BODY_SIZE, 0);
	}

	public void setExistingBodySize(int existingBodySize) {
		addItem(EMAIL_EXISTING_BODY_SIZE, existingBodySize);
	}

	public void setFullExpectedBodySize(int value) {
		addItem(EMAIL_FULL_EXPECTED_BODY_SIZE, value);
	}

	public int getFullExpectedBodySize() {
		return getInt(EMAIL_FULL_EXPECTED_BODY_SIZE, 0);
	}

	public void setEstimatedBodySize(int value) {
		addItem(EMAIL_ESTIMATED_BODY_SIZE, value);
	}

	public int getEstimatedBodySize() {
		return getInt(EMAIL_ESTIMATED_BODY_SIZE, 0);
	}

	public void setMissingBodySize(int value) {
		addItem(EMAIL_MISSING_BODY_SIZE, value);
	}

	public boolean isTruncated() {
		// True once any missing size has been set, even 0, while getMissingBodySize reports 0 both
		// then and when nothing was set.
		return getItem(EMAIL_MISSING_BODY_SIZE) != null;
	}

	public int getMissingBodySize() {
		return getInt(EMAIL_MISSING_BODY_SIZE, 0);
	}

	public void setActionType(int type) {
		addItem(EMAIL_ACTION_TYPE, type);
	}

	public int getActionType() {
		return getInt(EMAIL_ACTION_TYPE, 0);
	}

	public void setMeetingInfo(EasCalendarEvent event) {
		addItem(EMAIL_MEETING_INFO, event);
	}

	public EasCalendarEvent getMeetingInfo() {
		return (EasCalendarEvent) getItem(EMAIL_MEETING_INFO);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("EmailMessage {");

		result.append("subject=");
		appendMasked(getSubject(), result);
		result.append(',');

		result.append("from=");
		appendMasked(getFrom(), result);
		result.append(',');

		result.append("sender=");
		appendMasked(getSender(), result);
		result.append(',');

		result.append("time=").append(getTimeStamp()).append(',');

		result.append("origMsgId=").append(getOriginalMessage()).append(',');

		result.append("bodySize=").append(getExistingBodySize()).append(',');

		result.append("missingBodySize=").append(getMissingBodySize())
				.append(',');

		result.append("expectedBodySize=").append(getFullExpectedBodySize())
				.append(',');

		result.append("actionType=").append(getActionType()).append(',');

		result.append("serverId=").append(getServerId()).append(',');

		result.append("parentId=").append(getParentId());

		result.append('}');
		return result.toString();
	}

	// Masks the middle of personal values, keeping only a short head and tail
	private static void appendMasked(final Object original,
			final StringBuilder result) {
		String origString = (original == null) ? null : original.toString();
		final int length = (origString == null) ? 0 : origString.length();
		// Null and values of up to 5 characters are appended as they are (null appends "null");
		// longer ones keep 3 leading and 2 trailing characters, so the 14-character "quarterly
		// plan" becomes "qua***an".
		final boolean send = (length == 0)
				|| (length <= (MASK_VISIBLE_HEAD + MASK_VISIBLE_TAIL));
		if (send) {
			result.append(origString);
		} else {
			result.append(origString.substring(0, MASK_VISIBLE_HEAD));
			result.append("***");
			result.append(origString.substring(length - MASK_VISIBLE_TAIL));
		}
	}

	private static final String[] IMPORTANCE = { "low", "normal", "high" };
}
