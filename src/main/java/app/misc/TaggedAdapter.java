/*
 * A single class plays many unrelated roles, chosen by an integer type and an untyped target
 * object that each callback casts to the class its role needs. Its roles include Reed-Solomon
 * error correction over a Galois field, parsing AFM font-metrics text from a buffered stream, a
 * six-digit password keypad, step-wise editing of layout size settings, delayed cascading-menu
 * dispatch, scanner hand-off, UPC-A encoding, Data Matrix decoding and list-refresh callbacks. Its
 * only state is those two fields, set by a constructor that either takes the target or builds one
 * from the type. The AFM helpers read the stream one word at a time, so they only make sense when
 * driven in order by parseFontMetrics.
 */
package app.misc;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.m0;
import androidx.lifecycle.p0_2;
import androidx.lifecycle.s0_2;

import app.pos.proxy.LegacyClipData;

import com.brideto.cashbox.model.devices.customerdisplay.BackgroundTask;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;

import app.notification.ListCallback;
import app.notification.ListRefresher;
import app.notification.SelectionDialog;
import app.notification.OnSpinnerItemListener;

import app.dispatch.ByteList;

import app.model.tse.NumberPadListener;

import app.sync.SyncListener;

import app.layout.settings.LayoutEditorListener;
import app.layout.settings.LayoutSettingsDialog;

import app.settings3.SettingKey;
import app.settings3.SelectableItem;

import com.google.zxing.oned.EAN13Writer;

import app.files2.Message2;

import app.ui.helpers.AppUtils;

import app.extras.MutableExtras;
import app.extras.ViewModelInitializer;

import app.core.TypedHolder;
import app.core.EditorDialog;
import app.core.EditorDialogFactory;
import app.core.EccBlockSpec;

import app.cashbox.dialog.ConfigurableDialog;

import app.cashbox.ui.PosReceiptItem;

import app.barcode.FieldMap;

import app.dispatch2.MultiListener;

import app.receipt.position.ReceiptPositionProcedures;

import app.charset.FontBoundingBox;

import app.fontmetrics.CharMetric;
import app.fontmetrics.FontMetricsData;

import app.qr.DataBlock;
import app.qr.DecodeTables;
import app.qr.QrVersion;

import app.ecc.EccBlockGroup;

import app.reedsolomon.GaloisField;
import app.reedsolomon.Polynomial;
import reedsolomon.ReedSolomonException;

import com.google.zxing.common.BitMatrix;
import app.decoding.DecoderResult;

import app.encoding.BarcodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

import enums.BarcodeTypes;

import app.menu.CascadingPopup;
import app.menu.HoverRunnable;
import androidx.appcompat.view.menu.MenuBuilder;
import app.menu.MenuCallback;
import app.menu.MenuDispatchEntry;

import app.popup.MenuHoverListener;
import app.popup.MenuItemClickListener;

import app.async.DateIntervalEnum;
import app.ui.payment.ValueSelectedListener;

import app.dialogs2.EditDialog;

import app.scanner.ScanListener;
import barcode.ScanResult;
import app.scanner.ScanSession;

import app.concurrent.Gate;

import app.tasks.RelayRunnable;

import app.io.StreamOpener;

import app.net.ConnectionPool;

import app.scheduling.TaskRunner;

import bitbuffer.BitBuffer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TaggedAdapter implements ValueSelectedListener, NumberPadListener, s0_2, ListCallback, SyncListener,
        NfcTagListener, ScanListener, OnSpinnerItemListener, StreamOpener, LayoutEditorListener,
        MenuHoverListener, MenuCallback, MenuItemClickListener, BarcodeEncoder
{
  // selects which of the roles below this instance plays
  public final int type;
  /**
   * The object every role method casts before use; calling a method whose cast does not match the
   * runtime class of this value throws ClassCastException, so type and target must be paired by
   * the constructor that built the instance.
   */
  public Object target;
  
  /**
   * Pairs an explicit role number with the object that role operates on; nothing checks that they
   * agree.
   */
  public TaggedAdapter(int type, Object target)
  {
    this.type = type;
    this.target = target;
  }
  
  /**
   * Treats only space, tab, carriage return and line feed as separators; the -1 returned at end of
   * stream is not whitespace, so the read loops stop on it.
   */
  public static boolean isWhitespace(int c)
  {
    return (c == 32) || (c == 9) || (c == 13) || (c == 10);
  }
  
  /**
   * Consumes exactly one token and requires it to be a lone semicolon. Because StringTokenizer
   * splits on whitespace by default, the terminator must be space-separated: "VV 0 500 ;" yields
   * VV, 0, 500 and ; as four tokens.
   */
  public static void expectSemicolon(StringTokenizer tokenizer)
    throws IOException
  {
    if (!tokenizer.hasMoreTokens()) {
      throw new IOException("CharMetrics is missing a semicolon after a command");
    }
    String next = tokenizer.nextToken();
    if (!";".equals(next)) {
      throw new IOException("Error: Expected semicolon in stream actual='" + next + "'");
    }
  }
  
  /**
   * Corrects received in place: it evaluates 2S syndromes, runs the extended Euclidean algorithm
   * to obtain the error locator sigma and evaluator omega, finds sigma's roots by trying every
   * non-zero field element, computes magnitudes with Forney's formula and XORs them into the
   * affected positions. It returns unchanged when every syndrome is zero and throws
   * ReedSolomonException when the errors exceed what twoS check symbols can locate.
   */
  public void correctErrors(int[] received, int twoS)
    throws ReedSolomonException
  {
    int[] coefficients = received;
    GaloisField field = (GaloisField)target;
    if (received.length == 0) {
      throw new IllegalArgumentException();
    }
    int receivedLength = received.length;
    // Leading zero coefficients do not change the polynomial's value, so they are trimmed before
    // evaluation; if all coefficients are zero the polynomial becomes the single coefficient 0.
    if ((receivedLength > 1) && (received[0] == 0))
    {
      // drop leading zero coefficients
      int firstNonZero = 1;
      while ((firstNonZero < receivedLength) && (received[firstNonZero] == 0)) {
        firstNonZero++;
      }
      if (firstNonZero == receivedLength) {
        coefficients = new int[] { 0 };
      } else {
        coefficients = new int[receivedLength - firstNonZero];
        System.arraycopy(received, firstNonZero, coefficients, 0, coefficients.length);
      }
    }
    // Syndromes are stored highest-index first, so syndrome j lands at twoS-1-j; with twoS = 4,
    // the evaluation at generatorBase lands at index 3.
    int[] syndrome = new int[twoS];
    boolean noError = true;
    for (int j = 0; j < twoS; j++)
    {
      // Evaluation points are successive powers of the generator, starting from the exponent
      // generatorBase.
      int point = field.expTable[field.generatorBase + j];
      int sum;
      // Evaluating at 0 leaves only the constant term, the last coefficient; at 1 every power is
      // 1, so the value is the XOR of all coefficients; otherwise Horner's rule multiplies and
      // adds from the highest term down.
      if (point == 0)
      {
        sum = coefficients[(coefficients.length - 1)];
      }
      else if (point == 1)
      {
        sum = 0;
        for (int k = 0; k < coefficients.length; k++) {
          sum ^= coefficients[k];
        }
      }
      else
      {
        sum = coefficients[0];
        for (int k = 1; k < coefficients.length; k++) {
          sum = field.multiply(point, sum) ^ coefficients[k];
        }
      }
      syndrome[(twoS - 1 - j)] = sum;
      if (sum != 0) {
        noError = false;
      }
    }
    // All-zero syndromes mean the codeword is already consistent, so the array is left untouched.
    if (noError) {
      return;
    }
    Polynomial lastR = new Polynomial(field, syndrome);
    // The Euclidean run starts from x^twoS and the syndrome polynomial, arranged so that lastR
    // holds the one of higher degree.
    Polynomial r = field.buildMonomial(twoS, 1);
    Polynomial zero = field.zero;
    if (r.degree() >= lastR.degree())
    {
      Polynomial temp = r;
      r = lastR;
      lastR = temp;
    }
    Polynomial t = field.one;
    Polynomial lastT = zero;
    // The loop stops once the remainder's degree falls below twoS/2; with twoS = 10 it runs until
    // r has degree 4 or less, and t then carries the unnormalised locator.
    while (r.degree() >= twoS / 2)
    {
      if (r.isZero()) {
        throw new ReedSolomonException("r_{i-1} was zero");
      }
      // The inverse of r's leading coefficient lets each division step cancel the top term of
      // lastR.
      int dltInverse = field.inverse(r.getCoefficient(r.degree()));
      Polynomial quotient = zero;
      // Long division of lastR by r: each pass subtracts a scaled, shifted copy of r and adds the
      // matching monomial to the quotient.
      while ((lastR.degree() >= r.degree()) && (!lastR.isZero()))
      {
        int degreeDiff = lastR.degree() - r.degree();
        int scale = field.multiply(lastR.getCoefficient(lastR.degree()), dltInverse);
        quotient = quotient.addOrSubtract(field.buildMonomial(degreeDiff, scale));
        lastR = lastR.addOrSubtract(r.multiplyByMonomial(degreeDiff, scale));
      }
      // The running cofactor follows t_i = q * t_(i-1) + t_(i-2); in characteristic 2 subtraction
      // and addition are the same XOR.
      Polynomial nextT = quotient.multiply(t).addOrSubtract(lastT);
      if (lastR.degree() >= r.degree()) {
        throw new IllegalStateException("Division algorithm failed to reduce polynomial?");
      }
      Polynomial remainder = lastR;
      lastR = r;
      r = remainder;
      lastT = t;
      t = nextT;
    }
    // Dividing by sigmaTilde(0) normalises the locator so its constant term becomes 1; a zero
    // there cannot be normalised and is reported as uncorrectable.
    int sigmaTildeAtZero = t.getCoefficient(0);
    if (sigmaTildeAtZero == 0) {
      throw new ReedSolomonException("sigmaTilde(0) was zero");
    }
    int inverse = field.inverse(sigmaTildeAtZero);
    Polynomial[] sigmaAndOmega = { t.multiplyScalar(inverse), r.multiplyScalar(inverse) };
    Polynomial sigma = sigmaAndOmega[0];
    Polynomial omega = sigmaAndOmega[1];
    int numErrors = sigma.degree();
    int[] errorLocations;
    // With one error, sigma = 1 + c*x has its single root at c's inverse, so the error location is
    // c itself and no search is needed.
    if (numErrors == 1)
    {
      errorLocations = new int[] { sigma.getCoefficient(1) };
    }
    else
    {
      errorLocations = new int[numErrors];
      int e = 0;
      // Root search: every non-zero field element k with sigma(k) = 0 contributes the location
      // inverse(k); finding fewer roots than sigma's degree means the errors cannot be placed.
      for (int k = 1; (k < field.size) && (e < numErrors); k++)
      {
        if (sigma.evaluateAt(k) == 0)
        {
          errorLocations[e] = field.inverse(k);
          e++;
        }
      }
      if (e != numErrors) {
        throw new ReedSolomonException("Error locator degree does not match number of roots");
      }
    }
    int errorCount = errorLocations.length;
    int[] errorMagnitudes = new int[errorCount];
    for (int i = 0; i < errorCount; i++)
    {
      int xiInverse = field.inverse(errorLocations[i]);
      int denominator = 1;
      for (int j = 0; j < errorCount; j++) {
        if (i != j)
        {
          int term = field.multiply(errorLocations[j], xiInverse);
          // The conditional flips the lowest bit, which equals adding 1 in a binary field, so each
          // factor is 1 + X_j/X_i and the product forms Forney's denominator.
          denominator = field.multiply(denominator, (term & 0x1) == 0 ? term | 0x1 : term & 0xFFFFFFFE);
        }
      }
      errorMagnitudes[i] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator));
      // When the generator powers do not start at exponent 0, each magnitude carries an extra
      // factor of the location's inverse.
      if (field.generatorBase != 0) {
        errorMagnitudes[i] = field.multiply(errorMagnitudes[i], xiInverse);
      }
    }
    for (int i = 0; i < errorLocations.length; i++)
    {
      int lastIndex = received.length - 1;
      if (errorLocations[i] == 0) {
        throw new IllegalArgumentException();
      }
      // The location's logarithm counts positions from the end of the untrimmed array; in a
      // 10-element array, a location with log 3 maps to index 9 - 3 = 6, and a log above 9 is
      // rejected.
      int position = lastIndex - field.logTable[errorLocations[i]];
      if (position < 0) {
        throw new ReedSolomonException("Bad error location");
      }
      received[position] ^= errorMagnitudes[i];
    }
  }
  
  /**
   * Reads the font-metrics keyword stream from the BufferedInputStream target and fills a
   * FontMetricsData. Most keys are consumed just to keep the reader aligned with the next keyword;
   * only names, schemes, character set, bounding box, heights, italic angle, comments and
   * per-character metrics are kept.
   */
  public FontMetricsData parseFontMetrics()
    throws IOException
  {
    FontMetricsData retval = new FontMetricsData();
    String key = readWord();
    if (!"StartFontMetrics".equals(key)) {
      throw new IOException("Error: The AFM file should start with StartFontMetrics and not '" + key + "'");
    }
    // The version number after StartFontMetrics is read only to move past it.
    readFloat();
    boolean charMetricsRead = false;
    // Ends by returning on EndFontMetrics, or by breaking out on the first key that no branch
    // recognises.
    while (true)
    {
      key = readWord();
      if ("EndFontMetrics".equals(key)) {
        return retval;
      }
      if ("FontName".equals(key)) {
        retval.fontName = readLine();
      } else if ("FullName".equals(key)) {
        readLine();
      } else if ("FamilyName".equals(key)) {
        retval.familyName = readLine();
      } else if ("Weight".equals(key)) {
        readLine();
      } else if ("FontBBox".equals(key))
      {
        FontBoundingBox fontBBox = new FontBoundingBox();
        fontBBox.lowerLeftX = readFloat();
        fontBBox.lowerLeftY = readFloat();
        fontBBox.upperRightX = readFloat();
        fontBBox.upperRightY = readFloat();
        retval.fontBBox = fontBBox;
      }
      else if ("Version".equals(key)) {
        readLine();
      } else if ("Notice".equals(key)) {
        readLine();
      } else if ("EncodingScheme".equals(key)) {
        retval.encodingScheme = readLine();
      } else if ("MappingScheme".equals(key)) {
        readInt();
      } else if ("".equals(key)) {
        readInt();
      } else if ("CharacterSet".equals(key)) {
        retval.characterSet = readLine();
      } else if ("Characters".equals(key)) {
        readInt();
      } else if ("IsBaseFont".equals(key)) {
        Boolean.parseBoolean(readWord());
      } else if ("VVector".equals(key))
      {
        readFloat();
        readFloat();
      }
      else if ("IsFixedV".equals(key)) {
        Boolean.parseBoolean(readWord());
      } else if ("CapHeight".equals(key)) {
        retval.capHeight = readFloat();
      } else if ("XHeight".equals(key)) {
        retval.xHeight = readFloat();
      } else if ("Ascender".equals(key)) {
        retval.ascender = readFloat();
      } else if ("Descender".equals(key)) {
        retval.descender = readFloat();
      } else if ("".equals(key)) {
        readFloat();
      } else if ("".equals(key)) {
        readFloat();
      } else if ("Comment".equals(key))
      {
        String comment = readLine();
        retval.comments.add(comment);
      } else if ("UnderlinePosition".equals(key)) {
        readFloat();
      } else if ("UnderlineThickness".equals(key)) {
        readFloat();
      } else if ("ItalicAngle".equals(key)) {
        retval.italicAngle = readFloat();
      } else if ("CharWidth".equals(key))
      {
        readFloat();
        readFloat();
      }
      else if ("IsFixedPitch".equals(key)) {
        Boolean.parseBoolean(readWord());
      } else
      {
        // Any unrecognised key ends parsing; the outcome depends on whether a character-metrics
        // block was already read, checked after the loop.
        if (!"StartCharMetrics".equals(key)) {
          break;
        }
        // The count after StartCharMetrics fixes how many lines are read, one CharMetric per line,
        // whatever the block holds.
        int count = readInt();
        ArrayList<CharMetric> charMetrics = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
          CharMetric metric = new CharMetric();
          metric.ligatures = new ArrayList<>();
          String line = readLine();
          // Each line is a sequence of semicolon-terminated commands; a malformed number anywhere
          // on it becomes an IOException through the catch below.
          StringTokenizer tokenizer = new StringTokenizer(line);
          try
          {
            while (tokenizer.hasMoreTokens())
            {
              String cmd = tokenizer.nextToken();
              if (cmd.equals("")) {
                Integer.parseInt(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Integer.parseInt(tokenizer.nextToken(), 16);
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                metric.wx = Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("VV")) {
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                metric.name = tokenizer.nextToken();
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                Float.parseFloat(tokenizer.nextToken());
                expectSemicolon(tokenizer);
              } else if (cmd.equals("")) {
                ByteList ligature = new ByteList(14);
                tokenizer.nextToken();
                tokenizer.nextToken();
                metric.ligatures.add(ligature);
                expectSemicolon(tokenizer);
              } else {
                throw new IOException("Unknown CharMetrics command '" + cmd + "'");
              }
            }
          }
          catch (NumberFormatException e)
          {
            throw new IOException("Error: Corrupt AFM document:" + e);
          }
          charMetrics.add(metric);
        }
        // The block must be closed by EndCharMetrics right after the counted lines, so a wrong
        // count surfaces here as an error.
        String cmd = readWord();
        if (!cmd.equals("EndCharMetrics")) {
          throw new IOException("Error: Expected 'EndCharMetrics' actual '" + cmd + "'");
        }
        retval.charMetrics = charMetrics;
        // Metrics are indexed by name for lookup; when two entries share a name the later one wins
        // in the map, while the list keeps both.
        retval.charMetricMap = new HashMap<>(retval.charMetrics.size());
        for (CharMetric metric : charMetrics) {
          retval.charMetricMap.put(metric.name, metric);
        }
        charMetricsRead = true;
      }
    }
    // Reaching an unknown key before any metrics block is an error; after a block the partial
    // result is returned without needing EndFontMetrics.
    if (!charMetricsRead) {
      throw new IOException("Unknown AFM key '" + key + "'");
    }
    return retval;
  }
  
  /**
   * Unlike readInt, a malformed number here escapes as the unchecked NumberFormatException rather
   * than an IOException.
   */
  public float readFloat()
    throws IOException
  {
    String nextWord = readWord();
    return Float.parseFloat(nextWord);
  }
  
  /**
   * Wraps the parse failure in IOException so callers see one checked exception type for bad
   * input.
   */
  public int readInt()
    throws IOException
  {
    String nextWord = readWord();
    int retval = 0;
    try
    {
      retval = Integer.parseInt(nextWord);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Error parsing AFM document:" + e);
    }
    return retval;
  }
  
  /**
   * Skips leading whitespace, then returns the rest of the current line, stopping at CR, LF or end
   * of stream; interior spaces are kept, so names such as a font's full name stay whole.
   */
  public String readLine()
    throws IOException
  {
    StringBuilder buffer = new StringBuilder(60);
    int c = ((BufferedInputStream)target).read();
    while (isWhitespace(c)) {
      c = ((BufferedInputStream)target).read();
    }
    buffer.append((char)c);
    for (c = ((BufferedInputStream)target).read(); (c != -1) && (c != 13) && (c != 10); c = ((BufferedInputStream)target).read()) {
      buffer.append((char)c);
    }
    return buffer.toString();
  }
  
  /**
   * Skips leading whitespace and returns the next run of non-whitespace characters; the
   * terminating separator is consumed and dropped.
   */
  public String readWord()
    throws IOException
  {
    StringBuilder buffer = new StringBuilder(24);
    
    int c = ((BufferedInputStream)target).read();
    while (isWhitespace(c)) {
      c = ((BufferedInputStream)target).read();
    }
    buffer.append((char)c);
    for (c = ((BufferedInputStream)target).read(); (c != -1) && (!isWhitespace(c)); c = ((BufferedInputStream)target).read()) {
      buffer.append((char)c);
    }
    return buffer.toString();
  }
  
  @Override
  public void onConfirm()
  {
    // Width step: the mode's ordinal picks one of four width settings and lowers it by 5;
    // onMoveDown raises the same setting by 5.
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.RECEIPT_WIDTH.setInt(SettingKey.RECEIPT_WIDTH.getInt() - 5);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_SIZE.setInt(SettingKey.PRODUCT_BUTTON_SIZE.getInt() - 5);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_WIDTH.setInt(SettingKey.CUSTOMER_BUTTON_WIDTH.getInt() - 5);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.getInt() - 5);
      break;
    // Any other mode leaves every setting untouched and skips the redraw.
    default:
      return;
    }
    
    // Redraws only after a setting actually changed.
    dialog.applyButtonSizes();
  }
  
  /**
   * Scans every registered initializer whose class equals the requested one and returns a newly
   * built object when any matched; no match is an IllegalArgumentException naming the class.
   */
  @Override
  public p0_2 b(Class modelClass, MutableExtras extras)
  {
    ViewModelInitializer[] initializers = (ViewModelInitializer[])target;
    m0 viewModel = null;
    for (ViewModelInitializer initializer : initializers) {
      if (initializer.clazz.equals(modelClass)) {
        viewModel = new m0();
      }
    }
    
    if (viewModel == null) {
      throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
    return viewModel;
  }
  
  @Override
  public void onClear()
  {
    // Removes only the last character, and does nothing on an empty field.
    PasswordActivity activity = (PasswordActivity)target;
    int currentLength = activity.passwordEditText.getText().length();
    if (currentLength == 0) {
      return;
    }
    if (currentLength == 1) {
      activity.passwordEditText.setText("");
    } else {
      activity.passwordEditText.setText(activity.passwordEditText.getText().subSequence(0, currentLength - 1));
    }
  }
  
  @Override
  public void onSettings()
  {
    // Font step: lowers the chosen mode's font size by 1, mirroring onMoveUp, which raises it by
    // 1.
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.RECEIPT_FONT_SIZE.setInt(SettingKey.RECEIPT_FONT_SIZE.getInt() - 1);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_BUTTON_FONT_SIZE.getInt() - 1);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_FONT_SIZE.setInt(SettingKey.CUSTOMER_BUTTON_FONT_SIZE.getInt() - 1);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_FONT_SIZE.getInt() - 1);
      break;
    default:
      return;
    }
    
    dialog.applyButtonSizes();
  }
  
  @Override
  public void onMoveUp()
  {
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.RECEIPT_FONT_SIZE.setInt(SettingKey.RECEIPT_FONT_SIZE.getInt() + 1);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_BUTTON_FONT_SIZE.getInt() + 1);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_FONT_SIZE.setInt(SettingKey.CUSTOMER_BUTTON_FONT_SIZE.getInt() + 1);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_FONT_SIZE.getInt() + 1);
      break;
    default:
      return;
    }
    
    dialog.applyButtonSizes();
  }
  
  @Override
  public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id1)
  {
    DateIntervalPicker dateIntervalPicker = (DateIntervalPicker)target;
    // Selection changes are forwarded only while the hosting activity is at least resumed, so
    // selections made while the screen is still being set up or restored are not reported.
    if (DateIntervalPicker.activityContextOf(dateIntervalPicker).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
      DateIntervalPicker.notifySelectionChanged(dateIntervalPicker);
    }
  }
  
  /**
   * Removes the hover runnable that dispatchMenuItem posted with this menu as its token, so a
   * pending open for that menu never fires.
   */
  @Override
  public void cancelPendingMenu(MenuBuilder menu, MenuItem item)
  {
    ((CascadingPopup)target).handler.removeCallbacksAndMessages(menu);
  }
  
  @Override
  public void onDigitEntered(String digit)
  {
    // Digits are appended only while the field holds fewer than 6 characters; with "12345" a digit
    // makes "123456", and any later digit is ignored.
    PasswordActivity activity = (PasswordActivity)target;
    String newPassword = activity.passwordEditText.getText().toString();
    if (newPassword.length() >= 6) {
      return;
    }
    activity.passwordEditText.setText(newPassword + digit);
  }
  
  @Override
  public void onInsert()
  {
    // Height step: lowers the chosen mode's button or command height by 5, mirroring onDelete,
    // which raises it by 5.
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.COMMAND_BTN_HEIGHT.setInt(SettingKey.COMMAND_BTN_HEIGHT.getInt() - 5);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_BUTTON_HEIGHT.getInt() - 5);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_HEIGHT.setInt(SettingKey.CUSTOMER_BUTTON_HEIGHT.getInt() - 5);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.getInt() - 5);
      break;
    default:
      return;
    }
    
    dialog.applyButtonSizes();
  }
  
  @Override
  public void onMenuClosed(MenuBuilder menu)
  {
    // The ActionMenuView keeps its menu callback private; appcompat forwards the close itself.
  }

  
  /**
   * The role number decides what the list change means: refresh a list, reload a dialog's
   * receipts, move a receipt position to another warehouse, or by default rebuild the receipt
   * filter.
   */
  @Override
  public void onItemsChanged(List cashboxes)
  {
    switch (type) {
      case 6:
        ((ListRefresher)this.target).refresh();
        return;
      case 18:
        ((ConfigurableDialog)this.target).loadReceipts();
        return;
      case 21:
      {
        PosDetailWarehouseActivity activity = (PosDetailWarehouseActivity)this.target;
        // Only the first selected item's id is used; an empty selection leaves the position
        // untouched.
        if (cashboxes.size() > 0) {
          PosReceiptItem currentPos = activity.currentPos;
          // Pending field edits are saved before the warehouse change so that updateViews shows
          // both.
          activity.savePosFields(currentPos);
          ReceiptPositionProcedures.changeWarehouse(currentPos.position, ((SelectableItem)cashboxes.get(0)).getId());
          activity.updateViews(currentPos);
        }
        return;
      }
      default:
      {
        ReceiptsSelectionActivity activity = (ReceiptsSelectionActivity)this.target;
        ArrayList selectedCashboxes = activity.selectedCashboxes;
        selectedCashboxes.clear();
        // The intent's filters are re-added first, so the new selection adds to them rather than
        // replacing them.
        selectedCashboxes.addAll(activity.intentFilters);
        selectedCashboxes.addAll(cashboxes);
        
        activity.reloadReceipts(true);
        return;
      }
    }
  }
  
  @Override
  public boolean onMenuItemClick(MenuBuilder menu, MenuItem item)
  {
    // The menu providers of the toolbar are private to appcompat, which dispatches the click
    // to them itself.
    return false;
  }

  
  public void onListLoaded(List items) {}
  
  @Override
  public EditorDialog openStream(String name)
    throws EOFException
  {
    // The stream name is ignored; every call asks the factory for a new dialog with argument 0.
    return ((EditorDialogFactory)target).create(0);
  }
  
  @Override
  public void onSelected(DateIntervalEnum interval)
  {
    // The chosen interval is not passed on; any selection just starts a background task for the
    // dialog.
    EditDialog controller = (EditDialog)target;
    new BackgroundTask(4, controller).execute(new Void[0]);
  }
  
  @Override
  public void onBackspace()
  {
    PasswordActivity activity = (PasswordActivity)target;
    // This keypad callback submits the entered password for checking rather than deleting a
    // character.
    activity.checkPassword();
  }
  
  /**
   * Pauses the scanner worker and deactivates the pause gate under its lock before posting the
   * result, so the result is handled on the handler's thread while scanning is stopped.
   */
  @Override
  public void onScanResult(ScanResult result)
  {
    ((ScanSession)target).source.worker.pause();
    Gate gate = ((ScanSession)target).pauseGate;
    synchronized (gate) {
      if (gate.active) {
        gate.deactivate();
      }
    }
    ((ScanSession)target).handler.post(new RelayRunnable(this, result, 5));
  }
  
  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints)
  {
    // Only UPC-A is accepted; the contents get a leading 0 and go to the EAN-13 writer, which
    // requires the instance to be built with type 29 so the target is that writer.
    if (format != BarcodeFormat.UPC_A) {
      throw new IllegalArgumentException("Can only encode UPC-A, but got " + format);
    }
    return ((EAN13Writer)target).encode("0" + contents, BarcodeFormat.EAN_13, width, height, null);
  }
  
  @Override
  public void onSyncEvent(int eventType)
  {
    // Only event type 6 refreshes the discount list; every other event is ignored.
    if (eventType == 6)
    {
      DiscountsActivity activity = (DiscountsActivity)target;
      activity.refreshList();
    }
  }
  
  @Override
  public String toString()
  {
    // Types 23 and 26 describe their targets; every other role uses Object's default text.
    switch (type) {
    case 23: 
      return String.format("FeatureTable[lookupListIndiciesCount=%d]", new Object[] { Integer.valueOf(((int[])target).length) });
    case 26: 
      return ((FieldMap)this.target).toString();
    }
    return super.toString();
  }
  
  @Override
  public void onCardPresenceChanged(boolean cardPresent) {}
  
  @Override
  public void onTagResult(Message2 msg, String key)
  {
    SelectionDialog dialog = (SelectionDialog)target;
    EditTextImproved editText = dialog.searchEditText;
    if (msg.hasMessage()) {
      AppUtils.showMessageToast(dialog.getContext(), msg, 0);
    }
    // On success the changed-text flag is cleared first, then the key is written, the cursor moved
    // to the end and the search task run.
    if (!msg.isError())
    {
      dialog.hasTextChanged = false;
      
      editText.setText(key);
      editText.setSelection(editText.getText().length(), editText.getText().length());
      dialog.taskDispatcher.run();
    }
  }
  
  @Override
  public void onMoveDown()
  {
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.RECEIPT_WIDTH.setInt(SettingKey.RECEIPT_WIDTH.getInt() + 5);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_SIZE.setInt(SettingKey.PRODUCT_BUTTON_SIZE.getInt() + 5);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_WIDTH.setInt(SettingKey.CUSTOMER_BUTTON_WIDTH.getInt() + 5);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.getInt() + 5);
      break;
    default:
      return;
    }
    
    dialog.applyButtonSizes();
  }
  
  /**
   * Cancels every pending callback on the handler, finds the entry whose menu is this exact object
   * by reference, and schedules the following entry, or null when this menu is last, to open 200
   * ms later.
   */
  @Override
  public void dispatchMenuItem(MenuBuilder menu, MenuItem item)
  {
    CascadingPopup popup = (CascadingPopup)target;
    Handler h = popup.handler;
    // A null token removes all callbacks and messages, including hover runnables of other menus.
    h.removeCallbacksAndMessages(null);
    MenuDispatchEntry entry = null;
    
    ArrayList entries = popup.entries;
    int size = entries.size();
    int index = 0;
    while (true) {
      if (index >= size) {
        index = -1;
        break;
      }
      if (menu == ((MenuDispatchEntry)entries.get(index)).menu) {
        break;
      }
      index++;
    }
    
    // A menu not present in the popup's entries schedules nothing.
    if (index == -1) {
      return;
    }
    
    if (index + 1 < entries.size()) {
      entry = (MenuDispatchEntry)entries.get(index + 1);
    }
    
    // the next entry is opened after a short hover delay
    h.postAtTime(new HoverRunnable(this, entry, item, menu), menu, SystemClock.uptimeMillis() + 200L);
  }
  
  @Override
  public void onDelete()
  {
    LayoutSettingsDialog dialog = (LayoutSettingsDialog)target;
    switch (BarcodeTypes.ordinal(dialog.currentMode))
    {
    case 1: 
      SettingKey.COMMAND_BTN_HEIGHT.setInt(SettingKey.COMMAND_BTN_HEIGHT.getInt() + 5);
      break;
    case 2: 
      SettingKey.PRODUCT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_BUTTON_HEIGHT.getInt() + 5);
      break;
    case 3: 
      SettingKey.CUSTOMER_BUTTON_HEIGHT.setInt(SettingKey.CUSTOMER_BUTTON_HEIGHT.getInt() + 5);
      break;
    case 4: 
      SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.getInt() + 5);
      break;
    default:
      return;
    }
    
    dialog.applyButtonSizes();
  }
  
  /**
   * Decodes a Data Matrix symbol with zxing's decoder and copies raw bytes, text, byte segments
   * and error-correction level into the application's own result type.
   */
  public DecoderResult decode(BitMatrix bits)
    throws ChecksumException, FormatException
  {
    // Data Matrix decoding as the zxing library does it (sampling, error correction, bit stream).
    com.google.zxing.common.DecoderResult result = new com.google.zxing.datamatrix.decoder.Decoder().decode(bits);
    return new DecoderResult(result.getRawBytes(), result.getText(), result.getByteSegments(), result.getECLevel());
  }
  
  /**
   * Leaves target null; the boolean only selects this constructor.
   */
  public TaggedAdapter(int type, boolean unused)
  {
    this.type = type;
  }
  
  /**
   * Builds the target the role needs; type 15 nests an adapter holding the Data Matrix field, so
   * the nested instance's correctErrors finds its GaloisField, and every type not listed gets an
   * empty concurrent map.
   */
  public TaggedAdapter(int type)
  {
    this.type = type;
    switch (type) {
      case 4:
        target = new ConnectionPool(TaskRunner.DEFAULT);
        return;
      case 10:
        target = new LinkedHashSet<>();
        return;
      case 15:
        target = new TaggedAdapter(11, GaloisField.DATA_MATRIX_FIELD);
        return;
      case 29:
        target = new EAN13Writer();
        return;
      default:
        target = new ConcurrentHashMap<>();
        return;
    }
  }
  
  /**
   * Wraps a serializable value under role 9.
   */
  public TaggedAdapter(Serializable serializable)
  {
    type = 9;
    target = serializable;
  }
  
  /**
   * Role 5: the array is what method b searches for a matching initializer.
   */
  public TaggedAdapter(ViewModelInitializer[] initializers)
  {
    type = 5;
    this.target = initializers;
  }
  
  /**
   * Role 0 keeps the edit field inside a TypedHolder rather than storing it directly.
   */
  public TaggedAdapter(EditText text)
  {
    type = 0;
    target = new TypedHolder(text);
  }
  
  /**
   * Role 19 keeps only a weak reference, so this adapter alone does not keep the activity from
   * being collected.
   */
  public TaggedAdapter(ApplicationStartActivity activity)
  {
    type = 19;
    target = new WeakReference<>(activity);
  }
}
