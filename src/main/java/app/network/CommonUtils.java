/*
 * Static helpers for several app areas: sharing content through an Android chooser or posting
 * e-mail to an HTTP mail endpoint, e-mail address checks, barcode number parsing and scanner
 * driver lookup, building rule tokens and sequences, writing a byte trie into an int stream, step
 * alignment arithmetic, asset access and schema upgrades for the Products and TimeRecords tables.
 * For mail, makeAttachments turns files into name/content pairs, and sendMailViaServer puts them
 * into a JSON body with the message and posts it. Product group ordering starts at
 * assignSortOrders and recurses through updateOrder, numbering each level 100, 200, 300 and so on.
 * openResource reads through the static assetManager, which must be assigned before it is called.
 * Subclasses supply paths through getFilePaths, and getExistingFiles keeps only those that exist
 * and can be read.
 */
package app.network;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import bytes.ByteSequence;
import bytes.ParentSource;

import checks.NullChecks;

import collections.ArrayUtils;
import collections.ListUtil;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.tls.AbstractConverter;
import app.data.Version;
import app.helper.DbUtility;
import app.fonts.FileFinder;
import png.PredictorOutputStream;
import app.keys.HashedKey;
import app.log.AppLogger;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import app.product.ProductGroup;
import rules.Annotated;
import rules.Attribute2;
import rules.Group;
import rules.MandatoryMode;
import rules.Negatable;
import rules.Property;
import rules.Selector;
import rules.Sequence;
import rules.SpacerToken;
import scanner.ScanTrigger;
import scanner.ScannerDriver;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.barcode.TransactionStatus;
import text.util.StringUtils;
import time.Clock;
import time.DateTime;
import app.files2.Message2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Abstract only because of getFilePaths; every member except getExistingFiles and getFilePaths is
 * static and needs no instance.
 */
public abstract class CommonUtils implements FileFinder
{
    /**
     * Shared, mutable asset source read by openResource and isInitialized; it stays null until
     * some caller assigns it.
     */
    public static AssetManager assetManager;

    /**
     * Renumbers the direct children of the given group as 100, 200, 300 in the order
     * getChildGroups returns them, and updateOrder carries the same scheme down every deeper
     * level; the parent's own sortIndex is left unchanged.
     */
    public static void assignSortOrders(long parentID)
    {
        ProductGroup parent = ProductGroup.getById(parentID);
        List<ProductGroup> children = parent.getChildGroups();
        int orderValue = 1;
        for (ProductGroup group : children)
        {
            updateOrder(group, orderValue * 100);
            orderValue++;
        }
    }

    /**
     * attachmentUriList must not be null, because its size is read before anything else; an empty
     * list gives a single send intent with text only. Returns an info message once the chooser is
     * started, or an error message when no activity can handle it.
     */
    public static Message2 shareContent(Context context, String emailTo, String whatsAppTo, String subject, String text, ArrayList<Uri> attachmentUriList)
    {
        String action = Intent.ACTION_SEND;
        // Several streams can only be passed with the multiple-send action, so the action depends
        // on whether any attachment is present.
        if (attachmentUriList.size() > 0) action = Intent.ACTION_SEND_MULTIPLE;

        Intent shareIntent = new Intent(action);
        shareIntent.setType("text/plain");
        if (emailTo != null)
        {
            emailTo = emailTo.replace("\n", ",").replace(" ", "");
            String[] emailAddresses = emailTo.split(",");
            if (emailAddresses.length > 0)
            {
                shareIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
            }
        }
        if (subject != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
        {
            shareIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) text);
            shareIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, (CharSequence) "");
        }
        if (whatsAppTo != null)
        {
            // Strips plus signs, spaces, slashes and dashes, so " +12 345-67/8 " becomes
            // "12345678"; a number that is empty after this adds no extra.
            String phoneNumber = whatsAppTo.trim().replace("+", "").replace(" ", "").replace("/", "").replace("-", "");
            if (phoneNumber.length() > 0)
            {
                // The digits are passed as a messenger id in the "jid" extra, with the fixed
                // domain appended.
                shareIntent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
            }
        }
        if (attachmentUriList.size() > 0)
        {
            // grant read access to the attachments, also through the ClipData of the intent
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUriList);
            ContentResolver cr = context.getContentResolver();
            // One MIME type per URI, looked up through the content resolver and in list order, so
            // the ClipData description matches its items.
            String[] mimeTypes = attachmentUriList.stream().map(cr::getType).toArray(String[]::new);
            // The first URI goes into the ClipData constructor and the rest are added after it;
            // each item carries the same text, and the read-permission flag covers every item of
            // the clip.
            ClipData clip = new ClipData(subject, mimeTypes, new ClipData.Item(text, "", null, attachmentUriList.get(0)));
            if (attachmentUriList.size() > 1) for (Uri uri : attachmentUriList.subList(1, attachmentUriList.size())) clip.addItem(new ClipData.Item(text, "", null, uri));
            shareIntent.setClipData(clip);
        }

        try
        {
            // Wrapping in a chooser lets the user pick the target app; only
            // ActivityNotFoundException is turned into an error message here.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.lbl_share)));
        }
        catch (ActivityNotFoundException e)
        {
            Message2 openAppChooserError = Message2.newError();
            openAppChooserError.setResource(R.string.txt_noEmailClientInstalled);
            return openAppChooserError;
        }

        return Message2.newInfo();
    }

    /**
     * Checks that a URL and a recipient are present, builds a JSON mail description, rejects it
     * when too large, posts it with a 10-second timeout and maps the HTTP status to an info or
     * error message. emailSubject must not be null, since it is edited before any null check; null
     * or empty optional fields are left out of the JSON.
     */
    public static Message2 sendMailViaServer(Context context, String emailServerURL, String serverConfig, String serverUser, String serverPassword,
                                            String emailAppUUID, String emailFrom, String emailTo, String emailBcc, String emailSubject,
                                            String emailBody, String emailHtmlBody, ArrayList<StringPair> emailAttachments)
    {
        if (emailServerURL == null || emailServerURL.isEmpty())
        {
            AppLogger.wtfTagged("Speedy", "NetworkEmail.sendMailViaServer: no server URL configured!");
            Message2 error = Message2.newError();
            error.setText("No server URL configured!");
            return error;
        }
        // A null recipient or one made only of whitespace (including the empty string) gives the
        // invalid-address message with an empty placeholder.
        if (emailTo == null || emailTo.codePoints().allMatch(Character::isWhitespace))
        {
            String errorMessage = context.getString(R.string.txt_emailAddressInvalid).replace("$1", "");
            Message2 error = Message2.newError();
            error.setText(errorMessage);
            return error;
        }
        // Same normalisation as in shareContent: newlines become commas and spaces are dropped,
        // for both To and Bcc.
        emailTo = emailTo.replace("\n", ",").replace(" ", "");
        if(emailBcc != null) emailBcc = emailBcc.replace("\n", ",").replace(" ", "");
        // Every '@' is removed from the subject, so "Order @ shop" is sent as "Order  shop".
        emailSubject = emailSubject.replaceAll("[@]", "");

        String accountName = "YOUR_SERVER_USER";
        String accountPassword = "YOUR_SERVER_PASSWORD";
        // The given user and password are used only when both are non-empty; otherwise both
        // defaults set just above are sent together.
        if(serverUser != null && serverUser.length() > 0 && serverPassword != null && serverPassword.length() > 0)
        {
            accountName = serverUser;
            accountPassword = serverPassword;
        }

        // Credentials and the optional app id are URL-encoded query parameters; the mail itself
        // goes in the POST body.
        String phpURL = emailServerURL + "/srvMailSend.php?accountName=" + NetworkManager.urlEncode(accountName)
                + "&accountPasswd=" + NetworkManager.urlEncode(accountPassword);
        phpURL += (emailAppUUID == null || emailAppUUID.length() == 0) ? "" : "&appUUID=" + NetworkManager.urlEncode(emailAppUUID);

        // TLS is set up for the server URL before the request object is created and used.
        NetworkManager.getInstance().enableTLS(emailServerURL, serverConfig, false);
        NetworkHttpRequest connection = new NetworkHttpRequest();

        // Resulting body: {"mailData":{"to", optional "from", "bcc", "subject", optional
        // "message", "messageHTML", optional "attachments":[{"filename","content"}]}}.
        JSONObject jsonMail = new JSONObject();
        JSONObject jsonEmail = new JSONObject();
        try
        {
            jsonEmail.putOpt("to", emailTo);
            if(emailFrom != null && emailFrom.length() > 0) jsonEmail.putOpt("from", emailFrom);
            if(emailBcc != null && emailBcc.length() > 0) jsonEmail.putOpt("bcc", emailBcc);
            jsonEmail.putOpt("subject", emailSubject);
            if(emailBody != null && emailBody.length() > 0) jsonEmail.putOpt("message", emailBody);
            if(emailHtmlBody != null && emailHtmlBody.length() > 0) jsonEmail.putOpt("messageHTML", emailHtmlBody);

            if(emailAttachments != null && emailAttachments.size() > 0)
            {
                JSONArray jsonAttachments = new JSONArray();
                for(StringPair attachment : emailAttachments)
                {
                    JSONObject jsonAttachment = new JSONObject();
                    jsonAttachment.putOpt("filename", attachment.first);
                    jsonAttachment.putOpt("content", attachment.second);
                    jsonAttachments.put(jsonAttachment);
                }
                jsonEmail.putOpt("attachments", jsonAttachments);
            }
            jsonMail.put("mailData", jsonEmail);
        }
        catch (Exception e)
        {
            AppLogger.wtfException("NetworkEmail.sendMailViaServer: exception.", e);
            Message2 error = Message2.newError();
            error.setText(context.getString(R.string.txt_internalError) + " " + e.getClass() + ". " + e.getMessage());
            return error;
        }
        // The size limit below counts characters of this JSON text, attachments included, and not
        // encoded bytes.
        String postContent = jsonMail.toString();

        // Check total size of POST request.
        if(postContent.length() > 22000000)
        {
            Message2 error = Message2.newError();
            error.setResource(R.string.txt_emailTooBigError);
            return error;
        }

        // Send the POST request
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // The StrictMode policy above permits all operations on the current thread, so this
        // blocking request can run on whichever thread called the method.
        connection.setTimeoutSeconds(10);
        connection.request(phpURL, NetworkManager.UTF8_CHARSET, postContent);

        // Only status 200 counts as success; any other code, and its response message, is added to
        // the error text after a blank line.
        if (connection.lastResponseCode != HttpURLConnection.HTTP_OK)
        {
            String errorMessage = context.getString(R.string.txt_emailSendError).replace("$1", emailTo);
            errorMessage += "\n\n" + connection.lastResponseCode + " " + connection.getLastResponseMessage();
            Message2 error = Message2.newError();
            error.setText(errorMessage);
            return error;
        }
        else
        {
            String successMessage = context.getString(R.string.txt_emailSent).replace("$1", emailTo);
            Message2 success = Message2.newInfo();
            success.setText(successMessage);
            return success;
        }
    }
    /**
     * Reads the PDF decode parameters; a predictor of 2 or more wraps the stream in a
     * PredictorOutputStream, while a missing predictor (read as -1) or a value of 0 or 1 returns
     * the stream unchanged.
     */
    public static OutputStream wrapOutputStream(OutputStream encodedStream, COSDictionary parms)
    {
        int predictor = parms.getInt(COSName.PREDICTOR, null, -1);
        if (predictor > 1) {
            // Missing entries default to 1 color, 8 bits per component and 1 column; colors is
            // capped at 32, so a value of 40 is used as 32.
            int colors = Math.min(parms.getInt(COSName.COLORS, null, 1), 32);
            int bits = parms.getInt(COSName.BITS_PER_COMPONENT, null, 8);
            int columns = parms.getInt(COSName.COLUMNS, null, 1);
            return new PredictorOutputStream(encodedStream, predictor, colors, bits, columns);
        } else {
            return encodedStream;
        }
    }

    /**
     * Parses the whole input in the given radix first. If that fails, it parses the first piece of
     * a split on "-"; for example "12-3" with radix 10 fails as a whole and yields 12 from "12".
     * Returns null for null input or when both attempts throw, including for an invalid radix.
     */
    public static final Integer getBarcodeNumericKeysValue(int radix, String input)
    {
        if (input != null)
        {
            try
            {
                AbstractConverter.checkRadix(radix);
                return Integer.parseInt(input, radix);
            }
            catch (Exception e1)
            {
                // If the input is not a valid integer, parse the part before the first "-".
                try
                {
                    // A second failure here is swallowed and the method falls through to null.
                    String firstPart = (String) StringUtils.split(input, new String[]{"-"}, 6).get(0);
                    AbstractConverter.checkRadix(radix);
                    return Integer.parseInt(firstPart, radix);
                }
                catch (Exception e2)
                {
                }
            }
        }

        return null;
    }

    /**
     * Returns an info message for an address that passes simple textual checks, otherwise an error
     * whose text has the trimmed address in place of "$1".
     */
    public static Message2 validateEmailAddress(Context context, String emailAddress)
    {
        if (emailAddress != null)
        {
            int emailAddressLength = emailAddress.length();
            int codePoint2 = 0;
            // Walks code points only to find the first non-whitespace one; reaching the end means
            // the address is blank and control falls to the empty-address error.
            while (codePoint2 < emailAddressLength)
            {
                int codePoint1 = emailAddress.codePointAt(codePoint2);
                if (!Character.isWhitespace(codePoint1))
                {
                    // Trimming before the checks means leading or trailing blanks are allowed, but
                    // any space left inside is then rejected.
                    emailAddress = emailAddress.trim();
                    if (emailAddress.contains("@") && emailAddress.contains(".") && emailAddress.contains(" ") == false && emailAddress.startsWith("@") == false && emailAddress.endsWith("@") == false && emailAddress.endsWith(".") == false
                    && emailAddress.length() >= 8)
                    {
                        return Message2.newInfo();
                    }
                    else
                    {
                        String errorMessage = context.getString(R.string.txt_emailAddressInvalid).replace("$1", emailAddress);
                        Message2 error = Message2.newError();
                        error.setText(errorMessage);
                        return error;
                    }
                }
                else
                {
                    codePoint2 += Character.charCount(codePoint1);
                }
            }
        }

        // empty or missing address
        String errorMessage = context.getString(R.string.txt_emailAddressInvalid).replace("$1", "");
        // Reached for null or all-whitespace input; the placeholder is replaced by an empty
        // string.
        Message2 error = Message2.newError();
        error.setText(errorMessage);
        return error;
    }
    /**
     * Builds a list holding the matcher, the name filter and then each reference filter in array
     * order, and wraps it in a Group with the given generated flag.
     */
    public static final Group combineFilters(Selector productNameMatcher, Annotated productNameFilter, Annotated[] referenceFilters, boolean generated)
    {
        Collection reference = ArrayUtils.listOf(new Annotated[]{productNameMatcher, productNameFilter});
        List others = ArrayUtils.toList(referenceFilters);
        ArrayList content;
        if (others instanceof Collection)
        {
            int capacity = reference.size() + others.size();
            content = new ArrayList<>(capacity);
            content.addAll(reference);
            content.addAll(others);
        }
        else
        {
            content = new ArrayList<>(reference);
            ListUtil.addAll(content, others);
        }

        return new Group(4, content, generated);
    }
    /**
     * Sequence of prefix, delimiter and next in that order; the attribute array is copied, so
     * later edits to the caller's array do not reach the sequence.
     */
    public static final Sequence buildChain(Property prefix, SpacerToken delimiter, Property next, Attribute2... attributes)
    {
        return new Sequence(ArrayUtils.listOf(new Annotated[]{prefix, delimiter, next}), Arrays.copyOf(attributes, attributes.length));
    }
    /**
     * Two-element variant of buildChain with the same copying of the attribute array.
     */
    public static final Sequence buildPair(Annotated first, Annotated second, Attribute2... factoryMetas)
    {
        return new Sequence(ArrayUtils.listOf(new Annotated[]{first, second}), Arrays.copyOf(factoryMetas, factoryMetas.length));
    }
    /**
     * Single-character token with only the default mandatory mode.
     */
    public static SpacerToken fromChar(char c)
    {
        return new SpacerToken(String.valueOf(c), MandatoryMode.DEFAULT);
    }
    /**
     * Makes sure MandatoryMode.DEFAULT is among the token's attributes; when rest already contains
     * it, the array is just copied, otherwise it is put first.
     */
    public static SpacerToken createTerm(String term, Attribute2[] rest)
    {
        if (ArrayUtils.contains(MandatoryMode.DEFAULT, rest))
        {
            Attribute2[] factoryMetas = Arrays.copyOf(rest, rest.length);
            return new SpacerToken(term, factoryMetas);
        }
        else
        {
            // prepend the default mode to the given attributes
            Attribute2[] factoryMetas = Arrays.copyOf(new Attribute2[]{MandatoryMode.DEFAULT}, 1 + rest.length);
            // For rest = [x, y], the array becomes [DEFAULT, x, y]: the copy above has length 3
            // with DEFAULT at index 0, and rest fills indexes 1 and 2.
            System.arraycopy(rest, 0, factoryMetas, 1, rest.length);
            NullChecks.checkNotNull(factoryMetas);
            Attribute2[] factoryMetas2 = Arrays.copyOf(factoryMetas, factoryMetas.length);
            return new SpacerToken(term, factoryMetas2);
        }
    }
    public static Version newRecord(int a, int position)
    {
        return new Version(1, a, 0, String.valueOf(position));
    }

    public static final HashedKey stringKey(int a, HashSet seen)
    {
        return createUniqueKey(String.valueOf(a), seen, String.class);
    }
    /**
     * Set.add returns false for a value already present, so a repeated string throws
     * IllegalStateException; a successful call also records the string in seen. A null seen skips
     * the duplicate check.
     */
    public static final HashedKey createUniqueKey(String string, Set seen, Class type)
    {
        if (seen != null && seen.add(string) == false)
        {
            throw new IllegalStateException((string + " != " + seen).toString());
        }
        HashedKey key = new HashedKey(type, string);
        return key;
    }

    /**
     * Decides whether code is accepted by the selector: TransactionStatus codes are checked
     * against statuses, and all other codes against others. A null selector rejects; an empty set
     * for the relevant kind, or a null code, accepts.
     */
    public static final boolean isAccepted(Selector flags, Negatable code)
    {
        if (flags == null) return false;
        Set statuses = flags.statuses;
        Set others = flags.others;
        // Grouped as (status code and no statuses) or (non-status code and no others); a null code
        // is not a TransactionStatus, so it returns here when others is empty and on the next line
        // otherwise.
        if (code instanceof TransactionStatus && statuses.isEmpty() || !(code instanceof TransactionStatus) && others.isEmpty()) return true;
        else if (code == null) return true;
        else if (code instanceof TransactionStatus == false)
        {
            // A negated non-status code is accepted only when others does not contain it; a plain
            // one is looked up in others by reusing the statuses variable.
            if (code.isNegated()) return (others.contains(code)) == false;
            else statuses = others;
        }
        // For a TransactionStatus, statuses still refers to flags.statuses here; otherwise it was
        // switched to flags.others above.
        return statuses.contains(code);
    }
    public static final Property createPattern(String a, Attribute2... metas)
    {
        return new Property(a, false, Arrays.copyOf(metas, metas.length));
    }
    /**
     * Same as createPattern except that true is passed as the second Property argument; both copy
     * the attribute array.
     */
    public static final Property createStrictPattern(String positions, Attribute2... metas)
    {
        return new Property(positions, true, Arrays.copyOf(metas, metas.length));
    }

    /**
     * Writes the trie node for hashes[first, last) at depth k into stream as 4-byte ints, children
     * after their parent. Header: a negative shared-prefix length, or a positive count of distinct
     * k-th bytes, followed by the value of a key ending at k (-1 if none). Child links are stored
     * negated as absolute int positions, counted from macroNodeOffset, the position where stream
     * starts. Keys that share a byte must be adjacent, as in sorted order, because runs are found
     * by comparing neighbours.
     */
    public static void writeNodes(long macroNodeOffset, ParentSource stream, int k,
                                  ArrayList hashes, int first, int last, ArrayList values)
    {
        if (first >= last)
        {
            throw new IllegalArgumentException("Failed requirement.");
        }
        /*
         * All hashes in hashes[first, last) must have size >= k.
         * A value is placed into the node iff size == k.
         */
        for (int i = first; i < last; i++)
        {
            if (((ByteSequence) hashes.get(i)).size() < k)
            {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        ByteSequence firstOfRange = (ByteSequence) hashes.get(first);
        ByteSequence lastOfRange = (ByteSequence) hashes.get(last - 1);
        int value = -1;
        // A key exactly k bytes long ends at this node, so its value goes into the header and it
        // is dropped from the range.
        if (k == firstOfRange.size())
        {
            value = ((Number) values.get(first)).intValue();
            ++first;
            firstOfRange = (ByteSequence) hashes.get(first);
        }
        /*
         * First and last share the k-th byte: write a node for the common prefix.
         */
        if (firstOfRange.getByte(k) == lastOfRange.getByte(k))
        {
            // Counts shared bytes from k on; for "ab" and "ac" at k = 0 only 'a' matches, so
            // prefix = 1 and the header becomes -1.
            int prefixLength = Math.min(firstOfRange.size(), lastOfRange.size());
            int prefix = 0;
            int j = k;
            while (j < prefixLength && firstOfRange.getByte(j) == lastOfRange.getByte(j))
            {
                ++prefix;
                ++j;
            }
            // Position just past this node: 2 header ints, prefix byte ints and 1 link or value
            // int; the child written next starts exactly there.
            long absolute = stream.size / 4 + macroNodeOffset + 2 + prefix + 1L;
            // Prefix nodes store the length negated, which tells them apart from branch nodes
            // whose first int is a positive count.
            stream.writeInt(-prefix);
            stream.writeInt(value);
            j = k;
            while (j < k + prefix)
            {
                stream.writeInt(firstOfRange.getByte(j) & 0xFF);
                ++j;
            }
            // With one key left it must end right after the prefix, and its value is stored in
            // place of a link; any other length throws IllegalStateException.
            if (first + 1 == last)
            {
                if (k + prefix != ((ByteSequence) hashes.get(first)).size())
                {
                    throw new IllegalStateException("Check failed.");
                }
                stream.writeInt(((Number) values.get(first)).intValue());
            }
            else
            {
                // negated absolute address of the child node
                ParentSource subNode = new ParentSource();
                // subNode is still empty, so the link is -absolute; the child is built with
                // absolute as its base and then appended.
                stream.writeInt((int) (subNode.size / 4 + absolute) * -1);
                writeNodes(absolute, subNode, k + prefix, hashes, first,
                        last, values);
                stream.writeAll(subNode);
            }
        }
        else
        {
            // Compute number of distinct k-th bytes.
            int submas = 1;
            // Counts runs of equal k-th bytes; for "ab", "ac", "ad" at k = 1 this gives 3.
            for (int i = first + 1; i < last; ++i)
            {
                if (((ByteSequence) hashes.get(i - 1)).getByte(k) != ((ByteSequence) hashes.get(i))
                        .getByte(k))
                {
                    ++submas;
                }
            }
            // Branch node size: 2 header ints, then one byte int and one entry int per run, which
            // puts the first child right after the node.
            long absolute = stream.size / 4 + macroNodeOffset + 2 + submas * 2;
            stream.writeInt(submas);
            stream.writeInt(value);
            // Writes one unsigned byte (0 to 255) per run, in the order the runs appear.
            for (int i = first; i < last; ++i)
            {
                byte offset = ((ByteSequence) hashes.get(i)).getByte(k);
                if (i == first || offset != ((ByteSequence) hashes.get(i - 1)).getByte(k))
                {
                    stream.writeInt(offset & 0xFF);
                }
            }
            ParentSource newExternals = new ParentSource();
            int subFirst = first;
            // one entry per distinct byte: either a value or a link to a child node
            while (subFirst < last)
            {
                byte offset = ((ByteSequence) hashes.get(subFirst)).getByte(k);
                int subLast = subFirst + 1;
                while (subLast < last
                        && offset == ((ByteSequence) hashes.get(subLast)).getByte(k))
                {
                    ++subLast;
                }
                // A run of one key ending right after byte k stores its value directly; for "ab",
                // "ac" at k = 1 both entries are values.
                if (subFirst + 1 == subLast
                        && k + 1 == ((ByteSequence) hashes.get(subFirst)).size())
                {
                    stream.writeInt(((Number) values.get(subFirst)).intValue());
                }
                else
                {
                    // The link points at the current end of newExternals, where the child for this
                    // run is written next, so the links follow the order the children are
                    // appended.
                    stream.writeInt((int) (newExternals.size / 4 + absolute) * -1);
                    writeNodes(absolute, newExternals, k + 1, hashes,
                            subFirst, subLast, values);
                }
                subFirst = subLast;
            }
            // Child nodes follow the entries of this branch node in one block, matching the
            // positions computed from absolute.
            stream.writeAll(newExternals);
        }
    }

    public static void assertMainThread()
    {
        if (!((Looper.getMainLooper().getThread()) == Thread.currentThread()))
        {
            throw new IllegalStateException("Not in application's main thread");
        }
    }

    public static void checkNotNull(Object value, String message)
    {
        if (value == null) throw new NullPointerException(message);
    }

    /**
     * Chooses the configured scanner driver only when LicenseManager reports exactly 2; otherwise
     * it stays ScannerDriver.NONE. An unavailable driver, or one whose creation throws, falls back
     * to the NONE instance with an empty address.
     */
    public static ScanTrigger getBarcodeScannerDriver()
    {
        ScannerDriver scannerDriverType = ScannerDriver.NONE;
        if (LicenseManager.getLicensedCount() == 2)
        {
            for (ScannerDriver scannerType : ScannerDriver.values())
            {
                // Compares every driver against the stored setting without breaking, so when
                // several driverName values match the last one wins.
                if (SettingKey.BARCODE_SCANNER_DRIVER_TYPE.getValue().equals(scannerType.driverName)) scannerDriverType = scannerType;
            }
        }
        // Availability is checked before the configured address is read or passed on.
        if (!scannerDriverType.availabilityHandler.isAvailable())
        {
            return (ScanTrigger) DeviceDriver.getBufferedInstance(ScannerDriver.NONE, "");
        }
        try
        {
            return (ScanTrigger) DeviceDriver.getBufferedInstance(scannerDriverType, SettingKey.BARCODE_SCANNER_DRIVER_ADDRESS.getValue());
        }
        catch (Exception e4)
        {
            AppLogger.wtfTagged("Speedy", "Error getting barcode scanner driver instance of " + SettingKey.BARCODE_SCANNER_DRIVER_TYPE.getValue());
        }

        // fallback
        return (ScanTrigger) DeviceDriver.getBufferedInstance(ScannerDriver.NONE, "");
    }

    /**
     * For a positive step it returns the largest number not above target that is congruent to
     * value modulo step, or target itself when value is not below target. For a negative step it
     * returns the smallest number not below target congruent to value modulo |step|, or target
     * when value is not above it. A zero step throws IllegalArgumentException.
     */
    public static final int alignToStep(int value, int target, int step)
    {
        int v;
        int delta;
        int result;
        int start;

        if (step > 0)
        {
            // Both remainders are made non-negative before subtracting: value 3, target 20, step 5
            // gives (0 - 3) % 5 = -3, corrected to 2, so the result is 18.
            if (value < target)
            {
                result = target % step;
                delta = result < 0 ? result + step : result;
                result = value % step;
                delta = (delta - (result < 0 ? result + step : result)) % step;
                delta = delta < 0 ? delta + step : delta;
                return target - delta;
            }
            else
            {
                return target;
            }
        }
        else if (step < 0)
        {
            // Mirror case: value 20, target 3, step -5 gives (0 - 3) % 5 = -3, corrected to 2, so
            // the result is 3 + 2 = 5.
            if (value > target)
            {
                result = value % -step;
                v = target;
                start = result < 0 ? result + -step : result;
                result = v % -step;
                delta = (start - (result < 0 ? result + -step : result)) % -step;

                delta = delta < 0 ? delta + -step : delta;
                return v + delta;
            }
            else
            {
                return target;
            }
        }
        else
        {
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    /**
     * Gets the resource as a stream by searching in the "assets" directory.
     *
     * @param name The name of the resource to load. This is a path beneath
     * the assets directory.
     *
     * @return An input stream to read the asset from.
     * @throws IOException If there is an error getting the asset.
     */
    public static InputStream openResource(String name) throws IOException
    {
        if (assetManager == null)
        {
            Log.e("PdfBox-Android", "PDFBoxResourceLoader is not initialized, call PDFBoxResourceLoader.init() before use");
        }

        return assetManager.open(name);
    }

    /**
     * Lets callers check, before calling openResource, whether assetManager has been assigned.
     */
    public static boolean isInitialized()
    {
        return assetManager != null;
    }


    /**
     * Limits the total size of all attachments to 20MB.
     */
    public static ArrayList<StringPair> makeAttachments(ArrayList<File> fileList)
    {
        // calculate total size
        long totalAttachmentSize = 0;
        // Null entries are skipped both here and in the loop below, and a missing file reports
        // length 0.
        for (File file : fileList)
        {
            if (file == null) continue;
            totalAttachmentSize += file.length();
        }
        // The limit is 20 × 1024 × 1024 bytes of raw file size; beyond it no list is built and
        // null is returned.
        if (totalAttachmentSize > 20971520L)
        {
            return null;
        }

        // add files one by one to output
        ArrayList<StringPair> attachmentList = new ArrayList<StringPair>();
        for (File file : fileList)
        {
            if (file == null) continue;
            StringPair newAttachment = new StringPair();
            newAttachment.first = file.getName();
            try
            {
                InputStream fis = null;
                // Reads the whole file into memory byte by byte and passes the bytes to
                // Utility.decompressString with false to get the attachment's string content.
                fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                while ((ch = fis.read()) != -1)
                {
                    baos.write(ch);
                }
                newAttachment.second = Utility.decompressString(baos.toByteArray(), false);
                baos.close();
                fis.close();
                attachmentList.add(newAttachment);
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory drops every attachment collected so far and returns null,
                // the same result as an oversized total.
                attachmentList.clear();
                return null;
            }
            catch (Exception e)
            {
                // Any other failure is logged and only this file is left out, so the returned list
                // can be shorter than the input.
                AppLogger.wtfException("NetworkEmail.makeAttachmentListFromFileList: error while creating attachment from file '"
                        + file.getPath() + "'", e);
            }
        }
        return attachmentList;
    }

    /**
     * Keeps, in order, the subclass paths that exist and can be read; a SecurityException while
     * checking skips that path.
     */
    @Override
    public ArrayList<File> getExistingFiles()
    {
        ArrayList<File> existingFiles = new ArrayList<>();
        for (String filePath : getFilePaths())
        {
            File file = new File(filePath);
            try
            {
                if (file.exists() && file.canRead()) existingFiles.add(file);
            }
            catch (SecurityException ex)
            {
            }
        }
        return existingFiles;
    }

    /**
     * Supplies the candidate paths that getExistingFiles filters.
     */
    abstract public String[] getFilePaths();

    /**
     * Each step runs when curVersion is below its version and newVersion reaches it, in ascending
     * order; upgrading from 5 to 325 runs the steps for 7, 302, 318, 322 and 325. Except for 302,
     * a failing ALTER statement propagates, and later steps do not run.
     */
    public static void upgradeDatabase(Context context, SQLiteDatabase rawDB, int curVersion, int newVersion)
    {
            {
                if (curVersion < 2 && newVersion >= 2)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN TaxPercentage REAL;");
                }
                if (curVersion < 5 && newVersion >= 5)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN DiscountID INTEGER DEFAULT -1;");
                }
                if (curVersion < 7 && newVersion >= 7)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN TaxPercentage2 REAL DEFAULT 0;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN BookingMethod INTEGER DEFAULT 1;");
                }
                if (curVersion < 302 && newVersion >= 302)
                {
                    // the column may exist already, in which case the statement fails
                    try
                    {
                        rawDB.execSQL("ALTER TABLE Products ADD COLUMN ProductImagePath TEXT DEFAULT '';");
                    }
                    catch (Exception e)
                    {
                        AppLogger.errorTagged("Speedy", "Catched exception during DB upgrade. Column Products.ProductImagePath exists already.");
                    }
                }
                if (curVersion < 318 && newVersion >= 318)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN ChangedDateTimeUTC TEXT;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
                }
                if (curVersion < 322 && newVersion >= 322)
                {
                    // The column default is the localized string at upgrade time, placed directly
                    // into the SQL literal.
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN QuantityUnit TEXT DEFAULT '" + context.getString(R.string.lbl_quantityUnitDefault) + "';");
                }
                if (curVersion < 325 && newVersion >= 325)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN MemoText TEXT DEFAULT '';");
                }
                if (curVersion < 331 && newVersion >= 331)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN BookingTextTemplates TEXT DEFAULT '';");
                }
                if (curVersion < 304002 && newVersion >= 304002)
                {
                    // Replaces ';' with ',' in every row's templates and sets IsChangedLocally to
                    // -1 on all rows.
                    rawDB.execSQL("UPDATE Products SET BookingTextTemplates = REPLACE(BookingTextTemplates, ';', ','),IsChangedLocally=-1 ;");
                }
                if (curVersion < 304003 && newVersion >= 304003)
                {
                    // Both settings stay 0 when reading or parsing fails, which skips the price
                    // conversion below.
                    int taxHandling = 0, taxHandlingAlternative = 0;
                    try
                    {
                        taxHandling = Integer.parseInt(DbUtility.getSettingsValue(rawDB, "taxHandling"));
                        taxHandlingAlternative = Integer.parseInt(DbUtility.getSettingsValue(rawDB, "taxAlternativeHandling"));
                    }
                    catch (Throwable e)
                    {
                    }
                    // With taxHandling 1, PurchasePrice is divided by 1 + tax/100 and rounded to 2
                    // places; for example 119 with 19 percent becomes 100.00. TaxPercentage2 is
                    // used when the alternative handling is 2, otherwise TaxPercentage.
                    if (taxHandling == 1)
                    {
                        try
                        {
                            final String currentDateTimeString = Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC));
                            if (taxHandlingAlternative == 2)
                            {
                                rawDB.execSQL("UPDATE Products SET "
                                        + "PurchasePrice = round(PurchasePrice / (1 + TaxPercentage2 / 100), 2),"
                                        + "ChangedDateTimeUTC='" + currentDateTimeString + "',IsChangedLocally=-1 ;");
                            }
                            else
                            {
                                rawDB.execSQL("UPDATE Products SET "
                                        + "PurchasePrice = round(PurchasePrice / (1 + TaxPercentage / 100), 2),"
                                        + "ChangedDateTimeUTC='" + currentDateTimeString + "',IsChangedLocally=-1 ;");
                            }
                        }
                        catch (Throwable t)
                        {
                            AppLogger.wtfException("DBTable_Products: upgrade to 304003 failed.", t);
                        }
                    }
                }
                if (curVersion < 304012 && newVersion >= 304012)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN AlterSalesPrice INTEGER DEFAULT 1;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN AlterText INTEGER DEFAULT 1;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN AlterMemoText INTEGER DEFAULT 1;");
                }
                if (curVersion < 305004 && newVersion >= 305004)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN QuantityDecimalPlaces INTEGER DEFAULT 6;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN Rating INTEGER DEFAULT 0;");
                }
                if (curVersion < 306002 && newVersion >= 306002)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN ProductType INTEGER DEFAULT 0;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN Balances TEXT;");
                }
                if (curVersion < 306016 && newVersion >= 306016)
                {
                    // Rows whose Balances is '0' become '-1' and get the current UTC time and
                    // IsChangedLocally = -1.
                    rawDB.execSQL("UPDATE Products SET Balances = '-1',ChangedDateTimeUTC='"
                            + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "',IsChangedLocally=-1 WHERE Balances = '0'");
                }
                if (curVersion < 306017 && newVersion >= 306017)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN Cashboxes TEXT DEFAULT '';");
                }
                if (curVersion < 307006 && newVersion >= 307006)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN AlterQuantity INTEGER DEFAULT 1;");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN BookingFocus  INTEGER DEFAULT 0;");
                }
                if (curVersion < 400002 && newVersion >= 400002)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice2 TEXT");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice3 TEXT");
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice4 TEXT");
                }
                if (curVersion < 403002 && newVersion >= 403002)
                {
                    rawDB.execSQL("ALTER TABLE Products ADD COLUMN ScaleTare TEXT DEFAULT '';");
                }
            }
    }

    /**
     * Same version-gating scheme as upgradeDatabase, applied to the TimeRecords table and its
     * indexes.
     */
    public static void upgradeTimeRecordsTable(SQLiteDatabase rawDB, int curVersion, int newVersion)
    {
            if (curVersion < 307008 && newVersion >= 307008)
            {
                // IF NOT EXISTS keeps this step from failing when the table is already there; the
                // later index statements have no such guard.
                String createSql2="CREATE TABLE IF NOT EXISTS TimeRecords (RecordID INTEGER PRIMARY KEY, RecordTimeStampUTC TEXT,RecordTimeZone TEXT, UserID INTEGER, TaskID INTEGER, Status INTEGER,ChangedDateTimeUTC TEXT,IsChangedLocally INTEGER DEFAULT 0);";
                rawDB.execSQL(createSql2);
            }
            if (curVersion < 307093 && newVersion >= 307093)
            {
                final String createIndex = "CREATE INDEX TimeRecords_idx1 ON TimeRecords(IsChangedLocally);";
                rawDB.execSQL(createIndex);
            }
            if (curVersion < 400001 && newVersion >= 400001)
            {
                final String createIndex = "CREATE INDEX TimeRecords_idx2 ON TimeRecords(UserID,RecordTimeStampUTC);";
                rawDB.execSQL(createIndex);
            }
            if (curVersion < 400010 && newVersion >= 400010)
            {
                // Range bounds come from the Settings table and default to -1 when absent, which
                // limits the update below to RecordID -1.
                final String cashboxCurrentName = DbUtility.getSettingsValue(rawDB, "cashBoxName");
                long minRange = DbUtility.querySingleLong(rawDB, "Settings", "Value", "Name='numberRangeMin'", null, -1L);
                long maxRange = DbUtility.querySingleLong(rawDB, "Settings", "Value", "Name='numberRangeMax'", null, -1L);

                // The new column starts empty for every row; the update then sets the current
                // cashbox name only for RecordIDs from minRange to maxRange, inclusive.
                rawDB.execSQL("ALTER TABLE TimeRecords ADD COLUMN CashboxName TEXT DEFAULT '';");
                // records in the local number range get the current cashbox name
                rawDB.execSQL("UPDATE TimeRecords SET " + " CashboxName=" + Utility.sqlEscape(cashboxCurrentName) + ", ChangedDateTimeUTC='"
                        + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', IsChangedLocally=-1"
                        + " WHERE RecordID>=" + minRange + " AND RecordID<=" + maxRange);
            }
    }

    /**
     * Saves the group only when its sortIndex changes, but always refreshes its path, then numbers
     * its children 100, 200, ... and recurses, so the whole subtree is visited on each call.
     */
    public static void updateOrder(ProductGroup group, int ordinalPosition)
    {
        if (group.sortIndex != ordinalPosition)
        {
            group.sortIndex = ordinalPosition;
            group.save();
        }
        // Runs even when sortIndex was unchanged, so each group's path is refreshed after its own
        // index and before its children are handled.
        group.updatePath();
        List<ProductGroup> children = group.getChildGroups();
        int orderValue = 1;
        for (ProductGroup childGroup : children)
        {
            updateOrder(childGroup, orderValue * 100);
            orderValue++;
        }
    }
}
