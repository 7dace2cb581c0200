/*
 * Shows protocol entries in a list, filling each row with a relative change time, the user's name,
 * the protocol text and a line naming the affected entity. The owner replaces the items list,
 * which starts empty. Row views are inflated from the list-item layout once and reused when the
 * list hands them back.
 */
package app.protocol;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.async.SystemClock2;
import app.cashbox.data.ProtocolEntry;
import app.group.User;
import app.helper.DbUtility;
import app.settings3.EntityType;

import com.pepperm.cashbox.demo.R;

import java.util.Collections;
import java.util.List;

public final class ProtocolListAdapter extends BaseAdapter {

    public static final ac.DateTimeFormatter DATE_FORMAT = ac.DateTimeFormat.a("dd.MM.yyyy");

    public static final ac.DateTimeFormatter DAY_MONTH_FORMAT = ac.DateTimeFormat.a("dd.MM.");

    public static final ac.DateTimeFormatter TIME_FORMAT = ac.DateTimeFormat.a("HH:mm");

    /**
     * Taken once when the adapter is built and compared in getView with the same value of each
     * entry's time.
     */
    public final int todayIndex = new time.DateTime().n();
    public List<ProtocolEntry> items = Collections.emptyList();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.fragment_protocol_listitem, parent, false);
        } else {
            view = convertView;
        }
        final TextView dateTextView = view.findViewById(R.id.dateText);
        final TextView userTextView = view.findViewById(R.id.userText);
        final TextView textTextView = view.findViewById(R.id.protocolText);
        final TextView addtextTextView = view.findViewById(R.id.protocolTextAdd);
        final ProtocolEntry entry = items.get(position);
        try {
            time.DateTime changedAt = entry.getChangedAt().C(time.Clock.f());
            // The value read into days decides the wording: 0 gives the today label and 1 the
            // yesterday label, each followed by the HH:mm time.
            int days = vb.j_2.d(changedAt.B(), SystemClock2.getCurrentTime().B()).e;
            String formattedString;
            if (days == 0) {
                formattedString = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_today) + " " + changedAt.j(TIME_FORMAT);
            } else if (days == 1) {
                formattedString = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_yesterday) + " " + changedAt.j(TIME_FORMAT);
            } else if (changedAt.n() == this.todayIndex) {
                // Other entries show dd.MM. when changedAt.n() equals todayIndex and the full
                // dd.MM.yyyy date otherwise, again followed by the time, e.g. 03.02. 14:05.
                formattedString = changedAt.j(DAY_MONTH_FORMAT) + " " + changedAt.j(TIME_FORMAT);
            } else {
                formattedString = changedAt.j(DATE_FORMAT) + " " + changedAt.j(TIME_FORMAT);
            }
            dateTextView.setText(formattedString);
        } catch (Exception ex) {
            // Any failure while converting or formatting the time leaves the date cell blank
            // instead of breaking the row.
            dateTextView.setText("");
        }
        // A userId of -1 marks an entry without a user and leaves the name empty.
        if (entry.userId != -1) {
            final String userText = User.findById(entry.userId).getName();
            userTextView.setText(userText);
        } else {
            userTextView.setText("");
        }
        textTextView.setText(entry.protocolText);
        EntityType entityType = EntityType.fromCode(entry.entityTypeId);
        String text;

        // Without entity text the row shows the type title, adding " ID <id>" when an id exists,
        // e.g. title T and id 42 give "T ID 42".
        if(entry.entityText.isEmpty()) {
            text = DbUtility.resolveResourceString(DbUtility.resources, entityType.titleResId);
            if (entry.entityId != -1) {
                StringBuilder sb = new StringBuilder(text);
                sb.append(" ID ");
                sb.append(entry.entityId);
                text = sb.toString();
            }
        } else {
            // With entity text and an id the result is the text, " (", the title, " ID ", the id
            // and ")", e.g. "Cola (T ID 42)"; without an id the text stands alone.
            text = entry.entityText;
            if (entry.entityId != -1) {
                StringBuilder sb = new StringBuilder(text);
                sb.append(" (");
                text = sb.toString();
                StringBuilder sb0 = new StringBuilder(text);
                sb0.append(DbUtility.resolveResourceString(DbUtility.resources, entityType.titleResId));
                sb0.append(" ID ");
                text = sb0.toString();
                StringBuilder sb1 = new StringBuilder(text);
                sb1.append(entry.entityId);
                sb1.append(")");
                text = sb1.toString();
            }
        }
        addtextTextView.setText(text);
        return view;
    }

    /**
     * {@inheritDoc}
     * Number of listitems
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     * the item at index {@code position}
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Rows carry no id of their own; every position reports -1.
        return -1;
    }
}
