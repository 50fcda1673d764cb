package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.eas.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeEntityConfig;
import org.apache.james.mime4j.parser.MimeStreamParser;

/**
 * The Class EmailParser.
 */
public class EmailParser {
	/** The df. */
	private DateFormat						df;

	/** The m parser. */
	private Parser							mParser;

	/** The m attachment path calculator. */
	private final IMimeAttachmentPathCalculator	mAttachmentPathCalculator;

	/** The Constant TAG. */
	private final static String	TAG				= "EmailParser";

	/** The s logger. */
	private static Logger				sLogger				= EasLogger.getDefaultLogger();

	/** The Constant MIME_MAX_LINE_LEN. */
	private static final int	MIME_MAX_LINE_LEN	= 65536;

	/**
	 * Instantiates a new email parser.
	 *
	 * @param parser the parser
	 * @param attachmentPathCalculator the attachment path calculator
	 */
	public EmailParser(Parser parser,
			IMimeAttachmentPathCalculator attachmentPathCalculator) {
		// SimpleDateFormat keeps parse state, so one EmailParser must not be used from several
		// threads at once. The pattern needs milliseconds and a literal Z, so a value without the
		// fraction throws ParseException.
		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		mAttachmentPathCalculator = attachmentPathCalculator;
		// The trailing Z is only a literal in the pattern, so UTC has to be set explicitly or
		// values would be read in the device zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		mParser = parser;
	}

	/**
	 * Instantiates a new email parser without an attachment path calculator.
	 *
	 * @param parser the parser
	 */
	public EmailParser(Parser parser) {
		this(parser, null);
	}

	/**
	 * Read email without a parent id.
	 *
	 * @param entryTag the entry tag
	 * @return the email message
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ParseException the parse exception
	 */
	public EmailMessage readEmail(int entryTag) throws IOException,
			ParseException {
		return readEmail(entryTag, null);
	}

	/**
	 * Read email.
	 *
	 * @param entryTag the entry tag
	 * @param parentId the parent id
	 * @return the email message
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ParseException the parse exception
	 */
	public EmailMessage readEmail(int entryTag, String parentId)
			throws IOException, ParseException {

		EmailMessage msg = new EmailMessage();
		msg.setParentId(parentId);
		// Reads child tags until nextTag returns 3 for this entry. Every unhandled child is
		// skipped whole so the next nextTag call stays at the right nesting level.
		while (mParser.nextTag(entryTag) != 3) {
			switch (mParser.tag) {
				case 13:
				case 984:
					msg.setServerId(mParser.getValue());
					break;

				case 29:
				case 975:
				case 1291:
					addData(msg, mParser.tag);
					break;

				case 18:
					// A parent id sent inside the item overrides the one passed in by the caller.
					msg.setParentId(mParser.getValue());
					break;

				default:
					sLogger.v(TAG, "skipped email tag " + mParser.tag 
							+ " from " + msg);
					mParser.skipTag();
			}
		}
		return msg;
	}

	/**
	 * Adds the data.
	 *
	 * @param msg the msg
	 * @param entryTag the entry tag
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ParseException the parse exception
	 */
	private void addData(EmailMessage msg, int entryTag) throws IOException,
			ParseException {

		ArrayList<Attachment> atts = new ArrayList<Attachment>();
		boolean isMimeContent = false;
		int mimeTruncated = 0;

		// Tag 183 has to come before tag 182 in the stream, because mimeTruncated is handed to the
		// MIME handler when 182 is read. If it comes later, the handler sees 0.
		while (mParser.nextTag(entryTag) != 3) {
			switch (mParser.tag) {
				case 1098:
					bodyParser(msg);
					break;

				case 140:
					msg.setText(mParser.getValue());
					break;
					
				case 150:
					msg.setTo(Address.parse(mParser.getValue()));
					break;

				case 151:
					msg.setCC(Address.parse(mParser.getValue()));
					break;

				case 152:
					Address[] froms = Address.parse(mParser.getValue());
					if (froms != null && froms.length > 0) {
						// Only the first parsed address is used. A null or empty result leaves
						// From and the display name unset.
						msg.setDisplayName(froms[0].toFriendly());
						msg.setFrom(froms[0]);
					}
					break;

				case 1304:
				case 1417:
					msg.setConversationId(mParser.getValue().getBytes());
					break;

				case 1422:
					Address[] senders = Address.parse(mParser.getValue());
					if (senders != null && senders.length > 0) {
						msg.setSender(senders[0]);
					}
					break;

				case 146:
					msg.setImportanceFlag(mParser.getValueInt());
					break;

				case 149:
					msg.setReadFlag(mParser.getValueInt() == 1);
					break;

				case 1418:
					msg.setConversationIndex(mParser.getValue().getBytes());
					break;

				case 141:
				case 184:
					msg.setFullExpectedBodySize(mParser.getValueInt());
					break;

				case 147:
					String messageClass = mParser.getValue();
					// Matching is exact and case-sensitive. Any other message class adds no flag
					// and leaves voicemail unset.
					if ("IPM.Schedule.Meeting.Request".equals(messageClass)) {
						msg.addFlag(1);
					} else if ("IPM.Schedule.Meeting.Canceled"
							.equals(messageClass)) {
						msg.addFlag(2);
					} else if ("IPM.Schedule.Meeting.Resp.Pos"
							.equals(messageClass)) {
						msg.addFlag(128);
					} else if ("IPM.Schedule.Meeting.Resp.Neg"
							.equals(messageClass)) {
						msg.addFlag(256);
					} else if ("IPM.Schedule.Meeting.Resp.Tent"
							.equals(messageClass)) {
						msg.addFlag(512);
					} else if ("IPM.Note.Microsoft.Voicemail.UM.CA"
							.equals(messageClass)
							|| "IPM.Note.Microsoft.Voicemail.UM"
									.equals(messageClass)
							|| "IPM.Note.Microsoft.Voicemail"
									.equals(messageClass)) {
						msg.setVoicemail(true);
					}
					break;

				case 148:
					msg.setSubject(mParser.getValue());
					break;

				case 143:
					// The time stamp is parsed by fixed character offsets, not by df.
					msg.setTimeStamp(parseEmailDateTimeToMillis(mParser.getValue()));
					break;

				case 183:
					mimeTruncated = mParser.getValueInt();
					break;
					
				case 182:
					isMimeContent = true;
					InputStream stream = mParser.getStream();
					if (stream != null) {
						// The boolean result is not checked here. A failed MIME parse still counts
						// as MIME content below.
						parseMimeMessage(msg, stream, atts, mimeTruncated);
					} else {
						sLogger.w(TAG, "stream == null. Should not evenr happen!");
					}
					break;

				case 162:
					meetingRequestParser(msg);
					break;

				case 153:
					msg.setReplyTo(Address.parse(mParser.getValue()));
					break;

				case 134:
				case 1102:
					attachmentsParser(atts, mParser.tag);
					break;
					
				case 186:
					msg.setFavoriteFlag(flagParser());
					break;

				default:
					sLogger.v(TAG, "skipped email data tag " + mParser.tag);
					mParser.skipTag();
			}
		}
		// The size is read after the loop so that tags 141 and 184 are counted wherever they
		// appear.
		int fullExpectedBodySize = msg.getFullExpectedBodySize();
		if (isMimeContent) {
			if ((mimeTruncated == 1)) {
				msg.setMissingBodySize(0);
				// the expected body size is reduced by the sizes of the parsed attachments
				if (!atts.isEmpty()) {
				    for (Attachment att : atts) {
				        // For example, an expected size of 50000 with attachments of 20000 and
				        // 10000 is stored as 20000. The list holds attachments from tags 134/1102
				        // and whatever the MIME handler added.
				        fullExpectedBodySize -= att.mSize;
				    }
					msg.setFullExpectedBodySize(fullExpectedBodySize);
				}
			}

		} else
		// store flag that text is truncated up to specified display
		// estimatedBodySize
		if (fullExpectedBodySize > 0) {
			String body = msg.getText();
			// A missing body, or text shorter than the announced size, is stored as missing body
			// size 0. Otherwise the size is left untouched.
			if (body == null || (fullExpectedBodySize > body.length())) {
				msg.setMissingBodySize(0);
			}
		}
		if (!atts.isEmpty()) {
			msg.setAttachments(atts);
		}
	}

	/**
	 * Parses the mime message.
	 *
	 * @param msg the msg
	 * @param is the is
	 * @param atts the atts
	 * @param mimeTruncated flag defining if current mime is truncated
	 * @return true - if is it ok, false - otherwise
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean parseMimeMessage(EmailMessage msg, InputStream is, ArrayList<Attachment> atts, int mimeTruncated) throws IOException {
	    
		final ContentHandler mimeContentHandler = new MimeContentHandler(msg, atts, mimeTruncated, mAttachmentPathCalculator);
		
        final MimeEntityConfig config = new MimeEntityConfig();
        // A line longer than this makes the MIME parser throw, and that exception is caught below
        // so the method returns false.
        config.setMaxLineLen(MIME_MAX_LINE_LEN);

        final MimeStreamParser mimeParser = new MimeStreamParser(config);
        mimeParser.setContentHandler(mimeContentHandler);        
        
        boolean isResult = false;
	    try {
	    	sLogger.v(TAG, "MIME parse started");
	        mimeParser.parse(is);
	        sLogger.v(TAG, "MIME parse completed");
	        isResult = true;
	    } catch (Exception e) {
	    	sLogger.e(TAG, "MIME parse failed", e);
	        mimeParser.stop();
	    } finally {
	    	try {
				// Whatever the MIME parser left unread is drained, whether it succeeded or failed,
				// so the stream is always consumed to its end.
				int skipped = IOUtils.skipInputStream(is);
				if (skipped > 0) {
					sLogger.e(TAG, "skipped " + skipped + " mime  content bytes");
				}
			} catch (IOException e) {
				// do not care
			}
	    }
	    return isResult;
	}

	/**
	 * Meeting request parser.
	 *
	 * @param msg the msg
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ParseException the parse exception
	 */
	private void meetingRequestParser(EmailMessage msg) throws IOException,
			ParseException {
		EasMeetingRequest mr = new EasMeetingRequest();

		while (mParser.nextTag(162) != 3) {
			switch (mParser.tag) {
			case 159:
				mr.setInstanceType(EasMeetingRequest.InstanceType
						.valueOf(Integer.valueOf(mParser.getValueInt())));
				break;

			case 158:
				mr.setEndTime(parseDateTimeToMillis(mParser.getValue()));
				break;

			case 177:
				mr.setStartTime(parseDateTimeToMillis(mParser.getValue()));
				break;

			case 157:
				mr.setDtStamp(parseDateTimeToMillis(mParser.getValue()));
				break;

			case 178:
				mr.setSensitivity(mParser.getValueInt());
				break;

			case 160:
				mr.setBusyStatus(mParser.getValueInt());
				break;

			case 179:
				String tz64 = mParser.getValue();
				TimeZone tz = CalendarUtilities.tziStringToTimeZone(tz64);
				mr.setTimeZone(tz);
				break;

			case 164:
				// The recurrence id must match df exactly, including milliseconds and Z, or
				// ParseException propagates.
				mr.setRecurrencId(df.parse(mParser.getValue()));
				break;

			case 180:
				// convert globalObjectId to uid
				String guid = mParser.getValue();
				String uid = CalendarUtilities.getUidFromGlobalObjId(guid);
				mr.setUid(uid);
				break;

			case 163:
				mr.setOrganizer(mParser.getValue());
				break;

			case 161:
				mr.setLocation(mParser.getValue());
				break;

			case 165:
				mr.setReminder(mParser.getValueInt());
				break;

			case 166:
				mr.setResponseRequested(mParser.getValueInt());
				break;

			case 167:
				recurrencesParser(mr);
				break;

			default:
				sLogger.v(TAG, "skipped meeting tag " + mParser.tag);
				mParser.skipTag();
			}
		}
		// The subject is copied only if tag 148 came before this meeting block in the same item.
		// Otherwise the meeting request has no subject.
		if (msg.getSubject() != null) {
			mr.setSubject(msg.getSubject());
		}
		msg.setMeetingRequest(mr);
	}

	/**
	 * Parses the date time to millis.
	 *
	 * @param dateTime the date time
	 * @return the long
	 * @throws ParseException the parse exception
	 */
	private long parseDateTimeToMillis(String dateTime) throws ParseException {
		Date date = df.parse(dateTime);
		return date.getTime();
	}

	/**
	 * Flag parser.
	 *
	 * @return the boolean
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private Boolean flagParser() throws IOException {
		// The result is true only when tag 187 is present with value 2. An absent tag or any other
		// value yields false.
		Boolean isSet = false;
		while (mParser.nextTag(186) != 3) {
			switch (mParser.tag) {
			case 187:
				isSet = (mParser.getValueInt() == 2);
				break;

			default:
				mParser.skipTag();
			}
		}
		return isSet;
	}

	/**
	 * Body parser.
	 *
	 * @param msg the msg
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void bodyParser(EmailMessage msg) throws IOException {
		String body = null;
		String preview = null;
		int bodyEstimatedSize = 0;
		boolean bodyTruncated = false;
		while (mParser.nextTag(1098) != 3) {
			switch (mParser.tag) {
				case 1094:
					// Only value "2" sets HTML. Other values never reset a flag set earlier.
					if ("2".equals(mParser.getValue())) {
						msg.setIsHtml(true);
					}
					break;

				case 1112:
					preview = mParser.getValue();
					break;

				case 1099:
					body = mParser.getValue();
					break;

				case 1100:
					bodyEstimatedSize = mParser.getValueInt();
					break;

				case 1101:
					// For each tag, the last value read wins.
					if (mParser.getValueInt() == 1) {
						bodyTruncated = true;
					} else {
						bodyTruncated = false;
					}
					break;

				default:
					sLogger.v(TAG, "skipped email body tag " + mParser.tag);
					mParser.skipTag();
			}
		}
		if (body != null) {
			msg.setText(body);
		}
		if (preview != null) {
			msg.setPreview(preview);
		}
		if (bodyTruncated) {
			// The estimated size is kept only for a truncated body. An untruncated body leaves
			// both sizes unchanged.
			msg.setEstimatedBodySize(bodyEstimatedSize);
			msg.setMissingBodySize(0);
		}
	}
	
	/**
	 * Attachments parser.
	 *
	 * @param atts the atts
	 * @param entityTag the entity tag
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void attachmentsParser(ArrayList<Attachment> atts, int entityTag) throws IOException {
		while (mParser.nextTag(entityTag) != 3) {
			switch (mParser.tag) {
				case 133:
				case 1103:
					attachmentParser(atts, mParser.tag);
					break;

				default:
					sLogger.v(TAG, "skipped attachments tag " + mParser.tag);
					mParser.skipTag();
			}
		}
	}
	
	/**
	 * Attachment parser.
	 *
	 * @param atts the atts
	 * @param entityTag the entity tag
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void attachmentParser(ArrayList<Attachment> atts, int entityTag) throws IOException {
		String displayName = null, size = null, location = null, cid = null;
		boolean eoa = false;
		while (mParser.nextTag(entityTag) != 3) {
			switch (mParser.tag) {
				case 144:
				case 1104:
					displayName = mParser.getValue();
					break;

				case 136:
				case 1100:
					size = mParser.getValue();
					break;

				case 135:
				case 1105:
					location = mParser.getValue();
					break;

				case 1109:
					if (mParser.getValueInt() == 1) {
						eoa = true;
					} else {
						eoa = false;
					}
					break;
					
				case 1107:
					cid = mParser.getValue();
					break;
					
				default:
					sLogger.v(TAG, "skipped attachment tag " + mParser.tag);
					mParser.skipTag();
			}
		}
		// An attachment missing its name, size or location is dropped without a log entry.
		if (displayName != null && size != null && location != null) {
			
			Attachment att = new Attachment();
			att.setEncoding("base64");
			// A non-numeric size throws NumberFormatException out of the whole parse.
			att.setSize(Long.parseLong(size));
			att.setFileName(displayName);
			att.setLocation(location);
			att.setMimeType(getMimeTypeFromFileName(displayName));
			if (eoa) {
				// The content id is kept only when tag 1109 had value 1. Otherwise it is discarded
				// even if present.
				att.setContentId(cid);
			}
			atts.add(att);
		}
	}

	/**
	 * Gets the mime type from file name.
	 *
	 * @param fileName the file name
	 * @return the mime type from file name
	 */
	public String getMimeTypeFromFileName(String fileName) {
		// For example, "Report.PDF" gives "application/pdf". A leading dot (".profile") or a
		// trailing dot ("a.") gives application/octet-stream. A null name throws.
		int pos = fileName.lastIndexOf('.');
		if (pos > 0 && pos < fileName.length() - 1) {
			return "application/" + fileName.substring(pos + 1).toLowerCase();
		}
		return "application/octet-stream";
	}
	
	/**
	 * Recurrences parser.
	 *
	 * @param mr the mr
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void recurrencesParser(EasMeetingRequest mr) throws IOException {
		while (mParser.nextTag(167) != 3) {
			switch (mParser.tag) {
				case 168:
					mr.setRecurrence(recurrenceParser());
					break;
					
				default:
					mParser.skipTag();
			}
		}
	}

	/**
	 * Recurrence parser.
	 *
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private String recurrenceParser() throws IOException {
		// The value -1 marks a field that was absent, and until stays null when absent. Both are
		// passed on unchanged.
		int type = -1;
		int occurrences = -1;
		int interval = -1;
		int dow = -1;
		int dom = -1;
		int wom = -1;
		int moy = -1;

		String until = null;

		while (mParser.nextTag(168) != 3) {
			switch (mParser.tag) {
			case 169:
				type = mParser.getValueInt();
				break;

			case 170:
				until = mParser.getValue();
				break;

			case 171:
				occurrences = mParser.getValueInt();
				break;

			case 172:
				interval = mParser.getValueInt();
				break;

			case 173:
				dow = mParser.getValueInt();
				break;

			case 174:
				dom = mParser.getValueInt();
				break;

			case 175:
				wom = mParser.getValueInt();
				break;

			case 176:
				moy = mParser.getValueInt();
				break;

			default:
				mParser.skipTag();
			}
		}
		return CalendarUtilities.rruleFromRecurrence(type, occurrences,
				interval, dow, dom, wom, moy, until);
	}

	/**
	 * Parses the email date time to millis.
	 *
	 * @param date the date
	 * @return the long
	 */
	public static long parseEmailDateTimeToMillis(String date) {
		// This reads fixed offsets: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15, second
		// 17-18. Milliseconds and Z are ignored. Month "03" becomes 2 because Calendar months are
		// zero-based. Shorter input throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(date
				.substring(0, 4)), Integer
				.parseInt(date.substring(5, 7)) - 1, Integer
				.parseInt(date.substring(8, 10)), Integer.parseInt(date
				.substring(11, 13)), Integer.parseInt(date.substring(14, 16)),
				Integer.parseInt(date.substring(17, 19)));
		// The zone is set before getTimeInMillis first computes the time, so the fields are read
		// as GMT.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		return cal.getTimeInMillis();
	}
}
