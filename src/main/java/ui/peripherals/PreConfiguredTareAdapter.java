/*
 * Turns a CSV list of tare weights and descriptions into CodeMessage entries, shows each as a list
 * row with edit, move and delete buttons, and writes the list back to CSV. The constructor parses
 * and toConfigString serializes, and both drop zero weights, so a round trip keeps only non-zero
 * absolute weights. The public entries list is changed directly by TareItemActionListener, which
 * finds the row through the position tag set in getView. selectedEntry decides which single row
 * shows its action buttons.
 */
package ui.peripherals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.pelsavio.ActionClickListener;
import app.files2.CodeMessage;
import app.files2.Utility;
import app.log.AppLogger;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import io.csv.CsvReader;
import io.csv.CsvWriter;
import csvformat.CsvFormat;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public final class PreConfiguredTareAdapter extends BaseAdapter {
  /**
   * List order is both display order and the record order written by toConfigString.
   */
  public final ArrayList<CodeMessage> entries;
  /**
   * Compared with equals in getView; null means no row shows its action buttons.
   */
  public CodeMessage selectedEntry = null;

  public PreConfiguredTareAdapter(String preConfiguredTareListString) {
    ArrayList<CodeMessage> entries = new ArrayList();

    // A blank or whitespace-only string yields an empty list without creating a reader.
    String trimmedEntryListString = preConfiguredTareListString.trim();
    if (!trimmedEntryListString.isEmpty()) {
      try {
        StringReader entryListStringReader = new StringReader(trimmedEntryListString);
        try (CsvReader csvReader = new CsvReader(entryListStringReader, CsvFormat.DEFAULT)) {
          while (true) {
            // A null result marks the end of input and ends the loop.
            ArrayList<String> values = csvReader.getColumns();
            if (values == null) break;

            int weight = 0;
            if (values.size() > 0 && values.get(0) != null) {
              // Math.abs folds negative input into positive weights, so "-250" is stored as 250.
              weight = Math.abs( Utility.parseIntOrDefault(values.get(0), false, 0) );
            }
            // Rows whose first column is missing, or parses to 0, are skipped; for example "0,Cup"
            // adds nothing.
            if (weight != 0) {
              String description = "";
              // A blank description becomes an empty string. A non-blank description is kept as
              // read, without trimming.
              if (values.size() > 1 && values.get(1) != null && values.get(1).trim().length() > 0) {
                description = values.get(1);
              }
              entries.add(new CodeMessage(weight, description) );
            }
          }
        }
      } catch (IOException ex) {
        // Entries parsed before the failure stay in the list, because it is still assigned below.
        AppLogger.wtfException("PreConfiguredTareEntry.parseConfigString: could not parse string '" + trimmedEntryListString + "'.", ex);
      }
    }
    this.entries = entries;
  }

  /**
   * Writes one record per entry as absolute weight then message, so an entry with code -150 and
   * message "Box" is written with weight 150. Zero-weight entries are left out, as in the
   * constructor. An IOException is rethrown unchecked.
   */
  public String toConfigString() {
    String trimmedEntryListString;
    try (StringWriter entryListStringWriter = new StringWriter();
         CsvWriter csvWriter = new CsvWriter(entryListStringWriter, CsvFormat.DEFAULT)) {
      for (CodeMessage entry : this.entries) {
        int weight = Math.abs(entry.code);
        if (weight != 0) {
          ArrayList<String> values = new ArrayList(2);
          values.add(0, Integer.toString(weight));
          values.add(1, entry.message);
          csvWriter.startRecord();
          String[] list = new String[values.size()];
          for (int i = 0; i < values.size(); i++) {
            list[i] = values.get(i) != null ? values.get(i).toString() : null;
          }
          csvWriter.writeRecord(list);
        }
      }
      // Flushing first makes sure buffered records are in the StringWriter before it is read.
      csvWriter.flush();
      trimmedEntryListString = entryListStringWriter.toString();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return trimmedEntryListString;
  }

  @Override
  public int getCount() {
    return this.entries.size();
  }

  @Override
  public Object getItem(int position) {
    return this.entries.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports the same id, so rows are told apart by position only.
    return -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view1;
    if (convertView == null) {
      // A view is inflated only when there is no recycled view to reuse.
      view1 = aavax.xml.stream.a_2.b(parent, R.layout.fragment_preconfiguredtare_listitem, parent, false);
    } else {
      view1 = convertView;
    }
    TextView descriptionTextView = view1.findViewById(R.id.descriptionTextView);
    View actionButtonBox = view1.findViewById(R.id.btnBox);
    ButtonWithScaledImage editButton = view1.findViewById(R.id.editBtn);
    ButtonWithScaledImage moveUpButton = view1.findViewById(R.id.moveUpBtn);
    ButtonWithScaledImage moveDownButton = view1.findViewById(R.id.moveDownBtn);
    ButtonWithScaledImage deleteButton = view1.findViewById(R.id.deleteBtn);
    CodeMessage m1 = this.entries.get(position);
    // Shows, for example, "Cup (150 g)".
    descriptionTextView.setText( m1.message + " (" + m1.code + " g)" );
    // The tags are set on every bind, because a recycled row may now stand for another position;
    // TareItemActionListener reads them as indices into entries.
    editButton.setTag(position);
    moveUpButton.setTag(position);
    moveDownButton.setTag(position);
    deleteButton.setTag(position);
    // Action codes 0 to 3 select edit, move up, move down and delete in TareItemActionListener.
    editButton.setOnClickListener(new TareItemActionListener(this, 0));
    moveUpButton.setOnClickListener(new TareItemActionListener(this, 1));
    moveDownButton.setOnClickListener(new TareItemActionListener(this, 2));
    deleteButton.setOnClickListener(new TareItemActionListener(this, 3));
    // Only the row equal to selectedEntry shows the button box; every other row hides it.
    if (m1.equals(this.selectedEntry)) {
      actionButtonBox.setVisibility(View.VISIBLE);
    } else {
      actionButtonBox.setVisibility(View.GONE);
    }
    view1.setOnClickListener(new ActionClickListener(this, m1, 8));
    return view1;
  }
}
