/*
 * Fills an EmailMessage from a MIME stream parsed by mime4j. The parser calls headers() for each
 * entity, wraps each multipart in startMultipart and endMultipart, and calls bodyDecoded() for
 * each leaf body. Each multipart gets a BodyProcessor chosen by its subtype. Opening a nested
 * multipart stacks the current processor, and closing it restores that processor, so leaf bodies
 * reach the innermost processor. Alternative and related processors collect HTML and plain text
 * and pass one of them to the message at endMultipart, while mixed parts write to the message
 * directly. Related images with a Content-ID are saved to disk and recorded on the matching known
 * Attachment entries.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.ContentDispositionField;
import org.apache.james.mime4j.field.UnstructuredField;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.message.SimpleContentHandler;
import org.apache.james.mime4j.parser.Field;
import org.apache.james.mime4j.util.CharsetUtil;

/**
 * Reads the MIME content via MIME4J lib and populates the message entity.
 */
public class MimeContentHandler extends SimpleContentHandler {

    private static final boolean DEBUG_CAPTURE = false;

    private static final String TAG = "MimeContentHandler";
    private static final Logger sLogger = EasLogger.getDefaultLogger();

    private static final String MULTIPART_ALTERNATIVE = "alternative";
    private static final String MULTIPART_RELATED = "related";
    private static final String MULTIPART_MIXED = "mixed";

    private static final String PARAMETER_NAME = "name";
    private static final String FIELD_CONTENT_ID = "Content-ID";
    private static final String CONTENT_TYPE_TEXT = "text/";
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    private static final String ATTACHMENT_CONTENT_DISPOSITION = "attachment";

    /**
     * Target entity. Top-level bodies, mixed parts and endMultipart all write the text and the
     * HTML flag here, so the last writer wins.
     */
    private final EmailMessage mEmailMessage;
    private final ArrayList<Attachment> mAttachments;
    /**
     * A value above zero makes endMultipart prefer plain text over HTML. Exactly 1 also makes the
     * related processor skip every entity.
     */
    private final int mMimeTruncated;
    private final IMimeAttachmentPathCalculator mAttachmentPathCalculator;
    /**
     * Header of the most recently started entity. isAttachment() in every processor reads it, so
     * it describes the body being decoded at that moment.
     */
    private Header mHeader;
    /**
     * Processor of the innermost open multipart, or null outside any multipart.
     */
    private BodyProcessor mMultipartProcessor;
    /**
     * Used as a stack of parent processors: addFirst pushes and poll takes from the same front, so
     * endMultipart restores the directly enclosing processor.
     */
    private LinkedList<BodyProcessor> mMultipartProcessorStorage = new LinkedList<BodyProcessor>();
    /**
     * Counts message/rfc822 headers not yet matched by the end of an alternative multipart. While
     * it is positive, every part counts as an attachment.
     */
    private int mRFC822Count;

    /**
     * Creates new handler.
     * @param emailMessage Message entity that shall be populated.
     * @param attachments Known attachments to this message.
     * @param mimeTruncated indicates if MIME data was truncated.
     * @param attachmentPathCalculator path calculator.
     */
    public MimeContentHandler(EmailMessage emailMessage, ArrayList<Attachment> attachments,
        int mimeTruncated, IMimeAttachmentPathCalculator attachmentPathCalculator) {
        this.mEmailMessage = emailMessage;
        this.mAttachments = attachments;
        this.mMimeTruncated = mimeTruncated;
        this.mAttachmentPathCalculator = attachmentPathCalculator;
    }

    @Override
    public void headers(Header header) {
        // Kept for the bodyDecoded or startMultipart call that follows for this entity; new
        // multipart processors are built with it.
        this.mHeader = header;
        // For detecting RFC822 body attachments, some info about headers will be handy
        Field f = mHeader.getField("Content-Type");
        if (f != null && f.getBody() != null && f.getBody().contains("message/rfc822")) {
            this.mRFC822Count++;
        }
    }

    // A multipart entity starts - set the appropriate multipart processor
    private void pushMultipartProcessor(BodyDescriptor bd) {
        // Save the current processor for later, if we have it
        if (mMultipartProcessor != null) {
            mMultipartProcessorStorage.addFirst(mMultipartProcessor);
        }

        // Determine the multipart type of this entity and assign the appropriate processor
        String mimeType = bd.getMimeType();
        // Only the subtype suffix is compared, so "multipart/related" matches the first branch.
        if (mimeType.endsWith(MULTIPART_RELATED)) {
            mMultipartProcessor = new RelatedMultipartProcessor(mHeader);
        }
        else if (mimeType.endsWith(MULTIPART_ALTERNATIVE)) {
            mMultipartProcessor = new AlternativeMultipartProcessor(mHeader);
        }
        else if (mimeType.endsWith(MULTIPART_MIXED)) {
            mMultipartProcessor = new MixedMultipartProcessor(mHeader);
        }
        else {
            sLogger.w(TAG, "No multipart message processor");
        }
    }

    @Override
    public void bodyDecoded(BodyDescriptor bd, InputStream is) throws IOException {
        // Inside a multipart the innermost processor decides what to do, and its boolean result is
        // ignored here.
        if (mMultipartProcessor != null) {
            // Do we have a multipart entity? If so, use the processor
            mMultipartProcessor.bodyDecoded(bd, is, mHeader);
        }
        else {
            // Not inside a multipart entity - this can be only text body (plain or HTML)
            String contentType = bd.getMimeType();
            // Other text subtypes, such as text/calendar, pass this check but set nothing and log
            // no warning.
            if (contentType.startsWith(CONTENT_TYPE_TEXT) && !isAttachment()) {
                Charset charset = getCharset(bd);
                boolean isHtml = CONTENT_TYPE_TEXT_HTML.equals(contentType);
                if (isHtml || CONTENT_TYPE_TEXT_PLAIN.equals(contentType)) {
                    mEmailMessage.setText(IOUtils.convertStreamToString(is, charset));
                    mEmailMessage.setIsHtml(isHtml);
                }
            } else {
                sLogger.w(TAG, "No message processor for decoded body entity");
            }
        }
    }

    private static Charset getCharset(BodyDescriptor bd) {
        return CharsetUtil.getCharset(bd.getCharset());
    }

    private static String toStoredFileName(String filename) {
        // File.getName drops any directory part, so "dir/img.png" becomes "img.png".
        String name = new File(filename).getName();
        // Names that leave nothing usable return null, and the caller then skips the part.
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private boolean isAttachment() {
        boolean result = false;
        Field contentDispositionField = mHeader.getField("Content-Disposition");
        if (contentDispositionField != null) {
            result = ATTACHMENT_CONTENT_DISPOSITION.equalsIgnoreCase(
                ((ContentDispositionField)contentDispositionField).getDispositionType());
        }
        // Any open message/rfc822 entity makes every part an attachment, whatever its own
        // disposition.
        return result || mRFC822Count > 0;
    }

    /**
     * Matches on the original, unstripped file name and updates every attachment with that name.
     * It records the saved file's absolute path and length; when nothing matches, the list is left
     * unchanged.
     */
    public void updateAttachment(final File attachmentPath, String filename, String contentId) {
        for(Attachment attachment : mAttachments) {
            if (filename.equals(attachment.mFileName)) {
                attachment.mContentId = contentId;
                attachment.mContentUri = attachmentPath.getAbsolutePath();
                attachment.mSize = attachmentPath.length();
                attachment.mIsDownloaded = true;
            }
        }
    }

    @Override
    public void endMultipart() throws MimeException {
        // A multipart entity had ended - add the appropriate message text to EmailMessage entity

        boolean isHtml = mMimeTruncated <= 0;
        if (mMultipartProcessor instanceof AlternativeMultipartProcessor) {
            AlternativeMultipartProcessor amProc = (AlternativeMultipartProcessor) mMultipartProcessor;
            // mHeader here belongs to the last entity seen, normally the multipart's last child.
            if (!isAttachment()) {
                // A body, not an attachment
                String text = isHtml ? amProc.getHtmlBody() : amProc.getTextBody();
                // A missing alternative leaves any earlier message text in place. For example,
                // truncated MIME with only an HTML part keeps the text set before.
                if (text != null) {
                    mEmailMessage.setText(text);
                    mEmailMessage.setIsHtml(isHtml);
                }
            }
            // Each closed alternative consumes one rfc822 mark, and the count never drops below
            // zero.
            if (mRFC822Count > 0) {
                mRFC822Count--;
            }
        }
        else if (mMultipartProcessor instanceof RelatedMultipartProcessor) {
            RelatedMultipartProcessor relProc = (RelatedMultipartProcessor) mMultipartProcessor;
            if (relProc.isBodyLocated()) {
                // HTML is used only when MIME is not truncated and an HTML part exists. Otherwise
                // the plain text is set, which is null if only HTML was found.
                boolean relHtml = isHtml && relProc.getHtmlBody() != null;
                mEmailMessage.setText(relHtml ? relProc.getHtmlBody() : relProc.getTextBody());
                mEmailMessage.setIsHtml(relHtml);
            }
        }
        // Restore the parent processor, if any
        mMultipartProcessor = mMultipartProcessorStorage.poll();
    }

    @Override
    public void startMultipart(BodyDescriptor bd) throws MimeException {
        pushMultipartProcessor(bd);
    }

    /**
     * Contract that handles decoded body entities in the message hierarchy.
     * Returns <C>true</C> if decoded body was processed.
     */
    private abstract class BodyProcessor {
        private final Header mHeader;

        public BodyProcessor(Header header) {
            this.mHeader = header;
        }

        /**
         * Allows to process a body that belongs to a mime tree and updates the appropriate
         * field(s) of the EmailMessage object.
         * @param bd current body descriptor.
         * @param is stream with actual body. Processor can not close the stream - it must be
         * closed in the upper level.
         * @param bodyHeader this body's header. Has all its fields set.
         * @return <C>true</C> if processed.
         * @throws IOException
         */
        public abstract boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader) throws IOException;

        protected String getAttachmentFilename(BodyDescriptor bd, Header header) {
            // The Content-Type name parameter takes precedence; the Content-Disposition filename
            // is only a fallback. A null result means neither is present.
            String res = bd.getContentTypeParameters().get(PARAMETER_NAME);
            if (res == null) {
                Field contentDipsFld = header.getField("Content-Disposition");
                if (contentDipsFld != null)
                    res = ((ContentDispositionField)contentDipsFld).getFilename();
            }
            return res;
        }

        protected boolean saveAttachment(File path, InputStream is) throws IOException {
            boolean result = false;
            // An existing file is removed first so that the new content replaces it. Otherwise any
            // missing parent folders are created.
            if (path.exists()) {
                // Better be safe - let's delete what's there
                path.delete();
            } else {
                // Maybe account folder not created yet
                path.getParentFile().mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
            }
            catch (FileNotFoundException e) {
                // This is not critical for sync itself, so let's log it
                sLogger.w(TAG, "Save attachment: can't open file for writing: "
                    + path.getAbsolutePath() + "; Reason: " + e.getMessage());
                // A file that cannot be opened yields false without reading the stream, so the
                // caller skips updating the attachment.
                return result;
            }
            try {
                byte buffer[] = new byte[1024];
                // Copies in 1 KB chunks until read reports end of stream. An IOException from read
                // or write propagates after the finally block runs.
                for (int len = 0; (len = is.read(buffer)) > 0;) {
                    fos.write(buffer, 0, len);
                }
                // Reached only after the whole stream has been copied.
                result = true;
            } finally {
                // A flush failure is ignored and the output is then closed quietly. The input
                // stream stays open for the parser.
                try {
                    fos.flush();
                }
                catch (IOException ignore) {
                }
                IOUtils.closeQuietly(fos);
            }

            return result;
        }
    }

    /**
     * Reads entities that belong to multipart/alternative section.
     */
    class AlternativeMultipartProcessor extends BodyProcessor {
        /**
         * Only the last part of each type is kept, so a second text/html part overwrites the
         * first.
         */
        private String mHtmlBody, mTextBody;

        public AlternativeMultipartProcessor(Header header) {
            super(header);
        }

        public String getHtmlBody() {
            return mHtmlBody;
        }

        public String getTextBody() {
            return mTextBody;
        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader) throws IOException {
            boolean result = false;
            String contentType = bd.getMimeType();
            // Attachments and parts other than text/html or text/plain are ignored and return
            // false.
            if (!isAttachment()) {
                boolean isHtml = CONTENT_TYPE_TEXT_HTML.equals(contentType);
                if (isHtml) {
                    this.mHtmlBody = IOUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                } else if (CONTENT_TYPE_TEXT_PLAIN.equals(contentType)) {
                    this.mTextBody = IOUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Reads entities that belong to multipart/related section.
     */
    private class RelatedMultipartProcessor extends BodyProcessor {
        private String mHtmlBody, mTextBody;
        /**
         * Set once any HTML or plain body part has been read; it tells endMultipart to replace the
         * message text.
         */
        boolean bBodyLocated = false;

        public RelatedMultipartProcessor(Header header) {
            super(header);
        }

        public String getHtmlBody() {
            return mHtmlBody;
        }

        public boolean isBodyLocated() {
            return bBodyLocated;
        }

        public String getTextBody() {
            return mTextBody;
        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader) throws IOException {
            boolean result = false;
            // With a truncation value of exactly 1, no entity in this section is read, neither
            // attachments nor bodies.
            if (mMimeTruncated == 1) {
                // MIME was truncated - skip the entity
                return result;
            }
            String inlineImageCID = getContentId(bodyHeader);
            String attachmentFilename = getAttachmentFilename(bd, bodyHeader);
            // Only parts with both a file name and a Content-ID are saved as inline attachments. A
            // named part without a Content-ID goes to the body checks below.
            if (attachmentFilename != null && inlineImageCID != null) {
                // Download the related attachment and put it as attachment entity
                String storedFileName = toStoredFileName(attachmentFilename);
                if (storedFileName == null) {
                    sLogger.w(TAG, "Save attachment: unusable file name: " + attachmentFilename);
                    return result;
                }
                // The path uses the stripped name, but updateAttachment matches on the original
                // one. For example, a part named "dir/logo.png" is saved as logo.png and must
                // match an attachment whose file name is "dir/logo.png".
                File attachmentPath = mAttachmentPathCalculator.getAttachmentPath(mEmailMessage, storedFileName);
                result = saveAttachment(attachmentPath, is);
                if (result) {
                    updateAttachment(attachmentPath, attachmentFilename, inlineImageCID);
                }
            } else {
                // Check for related body entities
                String mimeType = bd.getMimeType();
                if (CONTENT_TYPE_TEXT_HTML.equals(mimeType)) {
                    this.mHtmlBody = IOUtils.convertStreamToString(is, getCharset(bd));
                    bBodyLocated = true;
                    result = true;
                } else if (CONTENT_TYPE_TEXT_PLAIN.equals(mimeType)) {
                    this.mTextBody = IOUtils.convertStreamToString(is, getCharset(bd));
                    bBodyLocated = true;
                    result = true;
                }
            }
            return result;
        }

        private String getContentId(Header bodyHeader) {
            UnstructuredField contentIdFld = (UnstructuredField)bodyHeader.getField(FIELD_CONTENT_ID);
            if (contentIdFld == null) {
                return null;
            }
            String res = contentIdFld.getValue();
            // Drops the first and last characters without checking them, so "<img1@host>" becomes
            // "img1@host". The value needs at least two characters, or substring throws.
            res = res.substring(1, res.length() - 1);   // The value has angle brackets
            return res;
        }
    }


    /**
     * Reads entities directly under multipart/mixed.
     */
    private class MixedMultipartProcessor extends BodyProcessor {

        public MixedMultipartProcessor(Header header) {
            super(header);
        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader) throws IOException {
            boolean result = false;
            // Each plain or HTML body overwrites the message text directly, so when there are
            // several, the last one wins. Nested multiparts go to their own processor.
            if (!isAttachment()) {
                    // A body, not attachment
                    if (CONTENT_TYPE_TEXT_PLAIN.equals(bd.getMimeType())) {
                        mEmailMessage.setIsHtml(false);
                        mEmailMessage.setText(IOUtils.convertStreamToString(is, getCharset(bd)));
                        result = true;
                    }
                    else if (CONTENT_TYPE_TEXT_HTML.equals(bd.getMimeType())) {
                        mEmailMessage.setIsHtml(true);
                        mEmailMessage.setText(IOUtils.convertStreamToString(is, getCharset(bd)));
                        result = true;
                    }
            }
            return result;
        }
    }
}
