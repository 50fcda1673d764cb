// Stands in for the relay's contact search service (content 261, not served here): searches the relay's own
// users and the logged-in user's contacts folder (users/<name>/contacts/*.vcf); a session whose password changed
// in users.txt since its login is answered with a login failure.
package com.pelvitec.relay;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class RelayContacts {

    private RelayContacts() {
    }

    /**
     * Answers a 261/0 search of the session's user, who logged in with the password of this digest; returns the
     * response command id.
     */
    static int search(RelayServer server, String user, String password, short command, IntArrayMap args, IntArrayMap resp) {
        if (user == null) {
            resp.put(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_NOT_LOGGED_IN));
            return command;
        }
        String[] self = server.findUser(user);
        if (self == null || !RelayServer.digest(self[1]).equals(password)) { // the password changed since the login
            resp.put(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, "password changed"));
            return command;
        }
        String query = RelayServer.lower(args.getString(Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING, "")).trim();
        int start = args.getInt(Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX, 0);
        int count = args.getInt(Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT, 25);
        List<String[]> people = new ArrayList<String[]>();
        for (String[] u : server.users()) {
            people.add(new String[] { u[0], u[2] });
        }
        if (args.getBoolean(Z7Constants.Z7_KEY_CONTACTS_REQUEST_PERSONAL_CONTACTS, false)) {
            File[] cards = new File(server.userDir(user), "contacts").listFiles();
            for (File f : cards == null ? new File[0] : cards) {
                people.add(vcard(f));
            }
        }
        List<IntArrayMap> found = new ArrayList<IntArrayMap>();
        for (String[] p : people) {
            if (RelayServer.lower(p[0]).contains(query) || RelayServer.lower(p[1]).contains(query)) {
                Z7Contact c = new Z7Contact();
                c.accessValueList(0).add(null, p[0]);
                c.accessValueList(5).add(null, p[1]);
                found.add(c);
            }
        }
        List<IntArrayMap> page = found.subList(Math.min(start, found.size()), Math.min(start + count, found.size()));
        resp.put(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST, new ArrayList<IntArrayMap>(page));
        resp.put(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_COUNT, found.size());
        resp.put(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_START_INDEX, start);
        return command;
    }

    /** {name, email} from a vCard's FN and EMAIL lines. */
    private static String[] vcard(File f) {
        String[] p = { "", "" };
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String key = RelayServer.lower(line.substring(0, Math.max(0, line.indexOf(':'))));
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (key.equals("fn")) {
                    p[0] = value;
                } else if (key.startsWith("email") && p[1].length() == 0) {
                    p[1] = value;
                }
            }
        } catch (IOException e) {
            // unreadable card: no match
        }
        return p;
    }
}
