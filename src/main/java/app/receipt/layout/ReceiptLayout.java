/*
 * Produces, from one Callable, the value picked by the int kind fixed at construction: zone lookup
 * tables keyed by code, id or route, a grouping of zones under their resolved group, fixed integer
 * sets, a Version, main-looper handles, a timestamp pair, a preset calendar and receipt Templates.
 * call() switches on kind and either builds the value inline or hands off to a private builder.
 * Nothing is cached, so most branches return a new object on each call. The three receipt builders
 * list Line entries made with the statically imported CommonUtils helpers, each bound to the
 * header, body or footer Selector of Template, and pass them with a width to the Template
 * constructor. Callers cast the returned Object to the type their kind yields.
 */
package app.receipt.layout;

import static app.network.CommonUtils.buildChain;
import static app.network.CommonUtils.buildPair;
import static app.network.CommonUtils.combineFilters;
import static app.network.CommonUtils.createPattern;
import static app.network.CommonUtils.createStrictPattern;
import static app.network.CommonUtils.createTerm;

import android.os.Handler;
import android.os.Looper;

import app.dispatch.ByteList;
import app.dispatch.LoopHandler;
import app.dispatch.LooperHandler;
import app.dispatch.MainDispatcher;

import app.network.CommonUtils;

import base.LazyValue;
import util.pair.Pair;

import factory.Factories;

import dc.EccBlockGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Conditions;
import model.ReceiptFormatter;
import app.barcode.TransactionStatus;

import rules.Alignment;
import rules.Annotated;
import rules.Attribute2;
import rules.DefaultAttribute;
import rules.DefaultPadEnd;
import rules.ExcludeAttribute;
import rules.FillMode;
import rules.Line;
import rules.OptionalMode;
import rules.PadStart;
import rules.RegexMatcher;
import rules.Selector;
import rules.Sequence;
import rules.SpacerToken;
import rules.SplitAttribute;
import rules.Template;
import rules.UppercaseFormat;
import rules.VariableAttribute;

import functions.Callable;
import support.types.BaseTask;

import support.collections.ArrayView;
import collections.ListUtil;
import collect.MathUtil;

import app.data.Version;

/**
 * Holds no state except kind, so one instance can be called any number of times and each call
 * re-runs its branch; the return type is Object because the branches yield unrelated types.
 */
public final class ReceiptLayout extends BaseTask implements Callable {

  /**
   * Shared instances, one per kind. The branch in call() depends only on the number passed here,
   * not on the field name: lengthRule (7) yields a Version, mainThreadId (9) the main thread's id,
   * gregorianDate (13) a ByteList of 24 and buildSlipLayout (14) the preset calendar.
   */
  public static final ReceiptLayout indexByCode = new ReceiptLayout(0);
  public static final ReceiptLayout indexById = new ReceiptLayout(1);
  public static final ReceiptLayout groupedByValue = new ReceiptLayout(2);
  public static final ReceiptLayout indexByRoute = new ReceiptLayout(3);
  public static final ReceiptLayout codeSet = new ReceiptLayout(4);
  public static final ReceiptLayout lengthRule = new ReceiptLayout(7);
  public static final ReceiptLayout defaultTimeout = new ReceiptLayout(8);
  public static final ReceiptLayout mainThreadId = new ReceiptLayout(9);
  public static final ReceiptLayout emptyMap = new ReceiptLayout(10);
  public static final ReceiptLayout bankCodes = new ReceiptLayout(11);
  public static final ReceiptLayout dateFormat = new ReceiptLayout(12);
  public static final ReceiptLayout gregorianDate = new ReceiptLayout(13);
  public static final ReceiptLayout buildSlipLayout = new ReceiptLayout(14);
  /**
   * Kinds 15 to 18 lead to the receipt Template branches; buildCardSlip's 19 has no case of its
   * own and reaches the default branch.
   */
  public static final ReceiptLayout buildTxnSlipLayout = new ReceiptLayout(15);
  public static final ReceiptLayout buildTxnDetail = new ReceiptLayout(16);
  public static final ReceiptLayout buildAuthSlip = new ReceiptLayout(17);
  public static final ReceiptLayout buildVoidSlip = new ReceiptLayout(18);
  public static final ReceiptLayout buildCardSlip = new ReceiptLayout(19);

  /**
   * Selects the branch in call(); it is final and set only by the constructors, so an instance
   * always produces the same kind of value.
   */
  public final int kind;

  public ReceiptLayout(int kind) {
    this.kind = kind;
  }

  /**
   * Dispatches on kind; because the result is a plain Object, a wrong kind shows up only when the
   * caller casts it.
   */
  @Override
  public final Object call() {
    switch (kind) {
      case 0:
        return setup0();
      case 1:
        return setup1();
      case 2:
        return setup2();
      case 3:
        return setup3();
      case 4:
        return setup4();
      // Kinds 5 and 6 both go to Factories.create with the shared ByteList and differ only in the
      // name string passed.
      case 5:
        return Factories.create(ByteList.shared, "exec", null, false);
      case 6:
        return Factories.create(ByteList.shared, "wait", null, false);
      case 7:
        return setup7();
      // Each call wraps a new Handler bound to the main Looper in a LoopHandler named main, so
      // callers get separate handler objects that all post to the main thread.
      case 8: {
        MainDispatcher dispatcher = MainDispatcher.INSTANCE;
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        return new LoopHandler("main", handler, false, false, null, null);
      }
      case 9:
        return setup9();
      case 10:
        return setup10();
      case 11:
        return setup11();
      case 12:
        return setup12();
      case 13:
        // Kind 13 allocates a fresh ByteList of 24 on every call.
        return new ByteList(24);
      case 14:
        return setup14();
      case 15:
        return setup15();
      case 16:
        // Template.baseTemplate must be a LazyValue resolving to a Template, or these casts throw
        // ClassCastException. The resolved base goes to copyWith with two spec strings, and kind
        // 16 differs from the default branch only in those strings.
        return Template.copyWith((Template) ((LazyValue) Template.baseTemplate).getValue(), "custom-short:d=Y;s=.", "custom:d=H!S");
      case 17:
        return setup17();
      case 18:
        return setup18();
      default:
        // Reached by kind 19 and by any kind with no case above, negatives included, so an
        // unexpected kind still yields a copyWith result rather than an error.
        return Template.copyWith((Template) ((LazyValue) Template.baseTemplate).getValue(), "custom:d=Y", "custom:d=HS");
    }
  }

  /**
   * Builds a lookup from each Zone's code to the Zone; the map's iteration order follows
   * Zone.values(), which is declaration order.
   */
  private static Object setup0() {
    Zone[] zones = Zone.values();
    int initialCapacity = MathUtil.tableCapacity(zones.length);
    // Whatever MathUtil.tableCapacity returns is raised to at least 16, so a result of 4 still
    // gives the map a starting table of 16.
    if (initialCapacity < 16) {
      initialCapacity = 16;
    }

    Map<Object, Zone> map =
        new LinkedHashMap<>(initialCapacity);

    // If two zones share a code, the later one replaces the earlier as the value while the key
    // keeps its first position, and the map then has fewer entries than Zone.values().
    for (Zone zone : zones) {
      map.put(zone.code, zone);
    }

    return map;
  }

  /**
   * Same construction as setup0 but keyed by id; the capacity floor and the handling of duplicate
   * keys are identical.
   */
  private static Object setup1() {
    Zone[] zones = Zone.values();
    int initialCapacity = MathUtil.tableCapacity(zones.length);
    if (initialCapacity < 16) {
      initialCapacity = 16;
    }

    Map<Object, Zone> map =
        new LinkedHashMap<>(initialCapacity);

    for (Zone zone : zones) {
      map.put(zone.id, zone);
    }

    return map;
  }

  /**
   * Groups zones under the Zone that their lazyGroup resolves to. Zones whose group resolves to
   * null are left out, and a group that no zone points to gets no entry.
   */
  private static Object setup2() {
    Map<Zone, List<Zone>> groupedMap = new HashMap<>();

    for (Zone zone : Zone.values()) {
      // The cast requires lazyGroup to be a LazyValue, and getValue runs for every zone each time
      // setup2 runs.
      LazyValue lazyGroup = (LazyValue) zone.lazyGroup;
      Zone group = (Zone) lazyGroup.getValue();

      if (group != null) {
        List<Zone> bucket = groupedMap.get(group);
        // The first member found for a group creates its bucket, seeded with the group itself, so
        // each list starts with its group; for zones A then B that are both grouped under G, the
        // result maps G to [G, A, B].
        if (bucket == null) {
          ArrayView view =
              new ArrayView(
                  new Zone[]{group},
                  true
              );

          // The ArrayList copy is the list that bucket.add appends to; the one-element view serves
          // only as the source of that copy.
          bucket = new ArrayList<>(view);
          groupedMap.put(group, bucket);
        }

        // This also runs when a zone is its own group, so such a zone appears twice in its bucket,
        // once as the seed and once as a member.
        bucket.add(zone);
      }
    }

    return groupedMap;
  }

  /**
   * Keyed by route, otherwise built as in setup0; zones that share a route collapse to the last of
   * them, and the key keeps its first position.
   */
  private static Object setup3() {
    Zone[] zones = Zone.values();
    int initialCapacity = MathUtil.tableCapacity(zones.length);
    if (initialCapacity < 16) {
      initialCapacity = 16;
    }

    Map<Object, Zone> map =
            new LinkedHashMap<>(initialCapacity);

    for (Zone zone : zones) {
      map.put(zone.route, zone);
    }
    return map;
  }

  /**
   * Seventeen fixed integers from ListUtil.toSet, wrapped as an unmodifiable view, so add or
   * remove through the result throws UnsupportedOperationException.
   */
  private static Object setup4() {
    return Collections.unmodifiableSet(
        ListUtil.toSet(new Integer[]{
            5, 10, 20, 25, 30,
            100, 110, 200, 210,
            220, 300, 310, 320,
            330, 340, 345, 350
        }));
  }

  /**
   * A fixed Version built anew on each call from three numbers and a string.
   */
  private static Object setup7() {
    return new Version(1, 6, 1, "1");
  }

  /**
   * Reads the id of the thread behind the main Looper; the Object return boxes it to Long.
   */
  private static Object setup9() {
    Looper looper = Looper.getMainLooper();
    Thread thread = looper.getThread();
    return thread.getId();
  }

  /**
   * A new empty HashMap on every call, so each caller owns a separate map.
   */
  private static Object setup10() {
    return new HashMap<>();
  }

  /**
   * Four fixed integers; unlike setup4, the set is returned as ListUtil builds it, without an
   * unmodifiable wrapper.
   */
  private static Object setup11() {
    return ListUtil.toSet(new Integer[]{1100, 1410, 1600, 1510});
  }

  /**
   * Pairs a null first element with the wall-clock time in milliseconds, taken at the moment of
   * the call.
   */
  private static Object setup12() {
    Long time = System.currentTimeMillis();
    return new Pair(null, time);
  }

  /**
   * Starts from the current time in the default time zone and overwrites the date and time fields,
   * giving 15 November 3344 at 22:55:00.
   */
  private static Object setup14() {
    java.util.GregorianCalendar cal = new java.util.GregorianCalendar();

    cal.set(Calendar.DAY_OF_MONTH, 15);
    // Calendar months are zero-based, so 10 is November; GregorianCalendar recomputes its fields
    // lazily after set, so the order of these calls does not change the result.
    cal.set(Calendar.MONTH, 10);
    cal.set(Calendar.YEAR, 3344);
    cal.set(Calendar.HOUR_OF_DAY, 22);
    cal.set(Calendar.MINUTE, 55);
    // MILLISECOND is not set and keeps its value from the moment of creation, so two calls can
    // return calendars that differ by up to 999 ms and compare unequal.
    cal.set(Calendar.SECOND, 0);

    return cal;
  }

  /**
   * Builds the Template of kind 15. Unlike setup17, it opens the header with BLOCK_S aligned left
   * in upper case and closes the footer with contactless, CVM and BLOCK_B lines aligned right
   * before the last separator.
   */
  private Object setup15() {
    // Short local names for shared attribute and selector singletons; they only shorten the table
    // below.
    UppercaseFormat upper = UppercaseFormat.upper;
    FillMode fill = FillMode.fill;
    OptionalMode optional = OptionalMode.optional;
    Selector header = Template.header;
    ReceiptFormatter formatter = ReceiptFormatter.INSTANCE;
    Selector body = Template.body;
    Selector footer = Template.footer;
    Alignment center = Alignment.center;
    Alignment right = Alignment.right;
    Alignment left = Alignment.left;

    // Each Line is built by combineFilters from a section selector, a leading element, further
    // elements in an Annotated array, and a flag that is true for field lines and false for blank
    // and separator lines. The amount rows form a set: the TYPE/AMOUNT row carries
    // ExcludeAttribute over the surcharge and extra keys, while the subtotal, surcharge, extra and
    // total rows carry RegexMatcher on them, so a change to one key list should be mirrored in the
    // other.
    Line[] lines = new Line[]{
        combineFilters(header, createStrictPattern("BLOCK_S", left, upper), new Annotated[0], true),
        combineFilters(header, createStrictPattern("STORE_NAME", optional), new Annotated[0], true),
        combineFilters(header, createStrictPattern("STORE_ADDRESS", optional), new Annotated[0], true),
        combineFilters(header, buildChain(createStrictPattern("STORE_ZIP"), CommonUtils.fromChar(' '), createStrictPattern("STORE_CITY"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_PHONE"), CommonUtils.fromChar(' '), createStrictPattern("STORE_PHONE"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_BRN"), CommonUtils.fromChar(' '), createStrictPattern("STORE_BRN"), optional), new Annotated[0], true),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(header, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("DATE"), new Annotated[]{CommonUtils.fromChar(' '), createStrictPattern("TIME", center)}, true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new ExcludeAttribute(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SUBTOTAL", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_SURCHARGE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SURCHARGE", center), new RegexMatcher("\\d", "AMOUNT_SURCHARGE"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_EXTRA"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_EXTRA", center), new RegexMatcher("\\d", "AMOUNT_EXTRA"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("CARD_NAME", new ExcludeAttribute("this", "CARD_SCHEME"), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("CARD_SCHEME"), new Annotated[0], true),
        combineFilters(body, createStrictPattern("PARTIAL_PAN"), new Annotated[]{buildPair(CommonUtils.fromChar('-'), createStrictPattern("PSN", new RegexMatcher(Conditions.matching("[^0]"))), optional)}, true),
        combineFilters(body, createPattern("TERM"), new Annotated[]{CommonUtils.fromChar(':'), buildPair(createStrictPattern("TERM"), buildPair(CommonUtils.fromChar('-'), createStrictPattern("STAN", new PadStart(6), new RegexMatcher(Conditions.matching("[^0]"))), optional), center)}, true),
        combineFilters(body, createStrictPattern("AI"), new Annotated[0], true),
        combineFilters(body, createStrictPattern("AMN", optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("TCC"), new Annotated[]{buildPair(createTerm("BAX:", new Attribute2[0]), createStrictPattern("MN", new PadStart(10)), center)}, true),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(footer, buildChain(createPattern("ATC"), CommonUtils.fromChar(':'), createStrictPattern("ATC", new RegexMatcher(Conditions.matching("[^0]")), new PadStart(5)), optional), new Annotated[]{new Sequence(ListUtil.ofElements(new Annotated[]{CommonUtils.fromChar(' '), createPattern("AED"), CommonUtils.fromChar(':'), createStrictPattern("AED", new RegexMatcher(Conditions.matching("[^0]")))}), new Attribute2[]{center})}, true),
        combineFilters(footer, createPattern("AID"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AID", upper, center)}, true),
        combineFilters(footer, buildChain(createPattern("ATERM"), CommonUtils.fromChar(':'), createStrictPattern("ATERM", upper, center), optional), new Annotated[0], true),
        combineFilters(footer, buildChain(createPattern("ARC"), CommonUtils.fromChar(':'), createStrictPattern("ARC", new RegexMatcher(Conditions.matching("[^0]")))), new Annotated[]{CommonUtils.fromChar(' '), buildChain(createPattern("AC"), CommonUtils.fromChar(':'), createStrictPattern("AC"), center)}, true),
        combineFilters(footer, createPattern("AUTH_CODE"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AUTH_CODE", center)}, true),
        combineFilters(footer, createPattern("STAN"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("STAN", new PadStart(6)), CommonUtils.fromChar(' '), createStrictPattern("AUTH_RESULT", center)}, true),
        combineFilters(footer, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(footer, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false),
        combineFilters(footer, createStrictPattern("CONTACTLESS_USED", right, upper, optional), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("CVM_USED", right, upper, optional), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("BLOCK_B", right, upper, optional), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false)
    };
    // Passed to Template as its width; setup18 also uses 28, while setup17 uses 24.
    Integer width = 28;
    return new Template(lines, width);
  }

  /**
   * Builds the Template of kind 17. Compared with setup15, it has no BLOCK_S line, prints CVM_USED
   * in the body, attaches PSN to CARD_NAME and ends the footer at a separator with no trailing
   * contactless or block lines.
   */
  private static Object setup17() {
    UppercaseFormat upper = UppercaseFormat.upper;
    FillMode fill = FillMode.fill;
    OptionalMode optional = OptionalMode.optional;
    Selector header = Template.header;
    Selector body = Template.body;
    Selector footer = Template.footer;
    Alignment center = Alignment.center;

    // CONTACTLESS_USED appears twice on the card scheme line: once inside the chain with
    // ExcludeAttribute and once as a trailing element with RegexMatcher, both on the same F and
    // TCC arguments, so the pair should be edited together. The MN line here uses createPattern
    // plus a colon where setup15 uses a literal term.
    Line[] lines = new Line[]{
        combineFilters(header, createStrictPattern("STORE_NAME", optional), new Annotated[0], true),
        combineFilters(header, createStrictPattern("STORE_ADDRESS", optional), new Annotated[0], true),
        combineFilters(header, buildChain(createStrictPattern("STORE_ZIP"), CommonUtils.fromChar(' '), createStrictPattern("STORE_CITY"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_PHONE"), CommonUtils.fromChar(' '), createStrictPattern("STORE_PHONE"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_BRN"), CommonUtils.fromChar(' '), createStrictPattern("STORE_BRN"), optional), new Annotated[0], true),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(header, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("DATE"), new Annotated[]{CommonUtils.fromChar(' '), createStrictPattern("TIME", center)}, true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new ExcludeAttribute(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SUBTOTAL", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_SURCHARGE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SURCHARGE", center), new RegexMatcher("\\d", "AMOUNT_SURCHARGE"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_EXTRA"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_EXTRA", center), new RegexMatcher("\\d", "AMOUNT_EXTRA"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("CVM_USED", optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("CARD_NAME"), new Annotated[]{buildChain(createPattern("PSN"), CommonUtils.fromChar(':'), createStrictPattern("PSN", new RegexMatcher(Conditions.matching("[^0]"))), optional, center)}, true),
        combineFilters(body, buildChain(createStrictPattern("CARD_SCHEME"), CommonUtils.fromChar(' '), createStrictPattern("CONTACTLESS_USED", new ExcludeAttribute("F", "TCC"), optional), optional), new Annotated[]{createStrictPattern("CONTACTLESS_USED", new RegexMatcher("F", "TCC"), optional)}, true),
        combineFilters(body, createStrictPattern("PARTIAL_PAN"), new Annotated[0], true),
        combineFilters(body, createPattern("TERM"), new Annotated[]{CommonUtils.fromChar(':'), buildPair(createStrictPattern("TERM"), buildPair(CommonUtils.fromChar('-'), createStrictPattern("STAN", new PadStart(6), new RegexMatcher(Conditions.matching("[^0]")))), center)}, true),
        combineFilters(body, createStrictPattern("AI"), new Annotated[0], true),
        combineFilters(body, createStrictPattern("AMN", optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("TCC"), new Annotated[]{buildChain(createPattern("MN"), CommonUtils.fromChar(':'), createStrictPattern("MN", new PadStart(10)), center)}, true),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(footer, buildChain(createPattern("ATC"), CommonUtils.fromChar(':'), createStrictPattern("ATC", new RegexMatcher(Conditions.matching("[^0]")), new PadStart(5)), optional), new Annotated[]{new Sequence(ListUtil.ofElements(new Annotated[]{CommonUtils.fromChar(' '), createPattern("AED"), CommonUtils.fromChar(':'), createStrictPattern("AED", new RegexMatcher(Conditions.matching("[^0]")))}), new Attribute2[]{center})}, true),
        combineFilters(footer, createPattern("AID"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AID", upper, center)}, true),
        combineFilters(footer, buildPair(createTerm("SVPA: ", new Attribute2[0]), createStrictPattern("ATERM", upper, center), optional), new Annotated[0], true),
        combineFilters(footer, buildChain(createPattern("ARC"), CommonUtils.fromChar(':'), createStrictPattern("ARC", new RegexMatcher(Conditions.matching("[^0]")))), new Annotated[]{CommonUtils.fromChar(' '), buildChain(createPattern("AC"), CommonUtils.fromChar(':'), createStrictPattern("AC"), center)}, true),
        combineFilters(footer, createPattern("AUTH_CODE"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AUTH_CODE", center)}, true),
        combineFilters(footer, createPattern("STAN"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("STAN", new PadStart(6)), CommonUtils.fromChar(' '), createStrictPattern("AUTH_RESULT", center)}, true),
        combineFilters(footer, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(footer, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), fill), new Annotated[0], false)
    };
    // Width given to Template for kind 17, four less than in the other two receipt builders.
    Integer width = 24;
    return new Template(lines, width);
  }

  /**
   * Builds the Template of kind 18. Many of its lines come in several variants gated on the
   * PROCESSOR value by RegexMatcher or ExcludeAttribute, and one AUTH_RESULT line is confined to
   * COMPLETED transactions through a copy of the footer selector.
   */
  private Object setup18() {
    UppercaseFormat upper = UppercaseFormat.upper;
    FillMode fill = FillMode.fill;
    OptionalMode optional = OptionalMode.optional;
    Selector header = Template.header;
    Selector body = Template.body;
    Selector footer = Template.footer;
    Alignment center = Alignment.center;
    Alignment right = Alignment.right;

    // the completed-only copy of the footer section reuses the footer's attributes
    Attribute2[] footerAttributes = (Attribute2[]) footer.attributes.values().toArray(new Attribute2[0]);

    // In the PARTIAL_PAN, TCC/MN, ATERM and STAN groups, the ExcludeAttribute pattern on the
    // fallback line is the union of the names matched by its sibling variants, so the name of any
    // new processor-specific variant belongs in that fallback's exclude pattern as well. Later
    // separators read the SEP key with no DefaultAttribute, and the header SEPARATOR line is the
    // only one that carries VariableAttribute SEP.
    Line[] lines = new Line[]{
        combineFilters(header, createStrictPattern("STORE_NAME", optional), new Annotated[0], true),
        combineFilters(header, createStrictPattern("STORE_ADDRESS", optional), new Annotated[0], true),
        combineFilters(header, buildChain(createStrictPattern("STORE_ZIP"), CommonUtils.fromChar(' '), createStrictPattern("STORE_CITY"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_PHONE"), CommonUtils.fromChar(' '), createStrictPattern("STORE_PHONE"), optional), new Annotated[0], true),
        combineFilters(header, buildChain(createPattern("STORE_BRN"), CommonUtils.fromChar(' '), createStrictPattern("STORE_BRN"), optional), new Annotated[0], true),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(header, createStrictPattern("SEPARATOR", new DefaultAttribute("-"), new VariableAttribute("SEP"), fill), new Annotated[0], false),
        combineFilters(header, createStrictPattern("BLOCK", right, upper, new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(header, createStrictPattern("SEP", fill, new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], false),
        combineFilters(header, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("DATE"), new Annotated[]{CommonUtils.fromChar(' '), createStrictPattern("TIME", center)}, true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new ExcludeAttribute(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createStrictPattern("TYPE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SUBTOTAL", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_SURCHARGE"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_SURCHARGE", center), new RegexMatcher("\\d", "AMOUNT_SURCHARGE"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT_EXTRA"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT_EXTRA", center), new RegexMatcher("\\d", "AMOUNT_EXTRA"), optional), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("AMOUNT"), CommonUtils.fromChar(' '), createStrictPattern("AMOUNT", center), new RegexMatcher(new String[]{"AMOUNT_SURCHARGE", "AMOUNT_EXTRA"}), optional), new Annotated[0], true),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, buildPair(createStrictPattern("CARD_NAME"), buildChain(createPattern("PSN"), CommonUtils.fromChar(':'), createStrictPattern("PSN", new RegexMatcher(Conditions.matching("[^0]"))), optional, center), new RegexMatcher("\\w", "CARD_NAME")), new Annotated[0], true),
        combineFilters(body, createStrictPattern("CARD_SCHEME", new ExcludeAttribute("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("PARTIAL_PAN", new DefaultPadEnd(), new RegexMatcher("WORLDPAY", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("PARTIAL_PAN", new DefaultPadEnd(new EccBlockGroup('#', 4)), new SplitAttribute(new EccBlockGroup(' ', 4)), new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("PARTIAL_PAN", new ExcludeAttribute("WORLDPAY|LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, createPattern("TERM"), new Annotated[]{CommonUtils.fromChar(':'), buildPair(createStrictPattern("TERM"), buildPair(CommonUtils.fromChar('-'), createStrictPattern("STAN", new PadStart(6), new RegexMatcher(Conditions.matching("[^0]")))), center)}, true),
        combineFilters(body, createStrictPattern("AI"), new Annotated[0], true),
        combineFilters(body, createStrictPattern("AMN", optional), new Annotated[0], true),
        combineFilters(body, buildPair(createStrictPattern("TCC", new DefaultAttribute(" ")), buildChain(createPattern("MN"), CommonUtils.fromChar(':'), createStrictPattern("MN", new DefaultPadEnd(), new PadStart(new EccBlockGroup((Character) null, 10))), center), new RegexMatcher("ELAVON|WORLDPAY", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, createStrictPattern("TCC", optional, new RegexMatcher("JPMCHASE", "PROCESSOR")), new Annotated[0], true),
        combineFilters(body, buildChain(createPattern("MN"), CommonUtils.fromChar(':'), createStrictPattern("MN", new PadStart(10), center), new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, buildPair(createStrictPattern("TCC", new DefaultAttribute(" ")), buildChain(createPattern("MN"), CommonUtils.fromChar(':'), createStrictPattern("MN", new PadStart(10)), center), new ExcludeAttribute("ELAVON|WORLDPAY|JPMCHASE|LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(body, createStrictPattern("SEP", fill), new Annotated[0], false),
        combineFilters(body, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(footer, createPattern("AID"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AID", upper, center)}, true),
        combineFilters(footer, buildPair(createTerm("TID: ", new Attribute2[0]), createStrictPattern("ATERM", new DefaultPadEnd(), upper, center), new RegexMatcher("WORLDPAY", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(footer, buildChain(createPattern("ATERM"), createTerm(": ", new Attribute2[0]), createStrictPattern("ATERM", new DefaultPadEnd(), upper, center), new RegexMatcher("ELAVON", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(footer, buildPair(createTerm("T-ID: ", new Attribute2[0]), createStrictPattern("ATERM", upper, center), new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(footer, buildChain(createPattern("ATERM"), createTerm(": ", new Attribute2[0]), createStrictPattern("ATERM", upper, center), new ExcludeAttribute("ELAVON|WORLDPAY|LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(footer, buildChain(createPattern("ARC"), CommonUtils.fromChar(':'), createStrictPattern("ARC", new RegexMatcher(Conditions.matching("[^0]"))), new RegexMatcher("[^0]", "ARC"), optional), new Annotated[]{new SpacerToken(String.valueOf(' '), new Attribute2[]{optional}), buildChain(createPattern("AC"), CommonUtils.fromChar(':'), createStrictPattern("AC"), center, new RegexMatcher("[\\w\\d]+", "AC"), optional)}, true),
        combineFilters(footer, createPattern("AUTH_CODE"), new Annotated[]{CommonUtils.fromChar(':'), createStrictPattern("AUTH_CODE", center)}, true),
        combineFilters(footer, new Sequence(ListUtil.ofElements(new Annotated[]{createPattern("STAN"), CommonUtils.fromChar(':'), createStrictPattern("STAN", new PadStart(6)), CommonUtils.fromChar(' '), createStrictPattern("AUTH_RESULT", center)}), new Attribute2[]{new ExcludeAttribute("LAVEGO", "PROCESSOR"), optional}), new Annotated[0], true),
        combineFilters(footer, buildPair(createTerm("TA-Nr:", new Attribute2[0]), createStrictPattern("STAN", new PadStart(6), center), new RegexMatcher("LAVEGO", "PROCESSOR"), optional), new Annotated[0], true),
        combineFilters(footer, CommonUtils.fromChar(' '), new Annotated[0], false),
        combineFilters(new Selector(footer.name, Factories.setOf(TransactionStatus.COMPLETED), footerAttributes), createStrictPattern("AUTH_RESULT", optional, right, new RegexMatcher("LAVEGO", "PROCESSOR")), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("SEP", fill), new Annotated[0], false),
        combineFilters(footer, createStrictPattern("CONTACTLESS_USED", optional, right, upper), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("CVM_USED", optional, right, upper), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("BLOCK", optional, right, upper), new Annotated[0], true),
        combineFilters(footer, createStrictPattern("SEP", fill), new Annotated[0], false)
    };
    // Same width as setup15; the COMPLETED-only footer line built in the table is part of this
    // same Template.
    Integer width = 28;
    return new Template(lines, width);
  }

  /**
   * Takes a LooperHandler but stores only kind, so an instance built here behaves exactly like one
   * from the single-argument constructor.
   */
  public ReceiptLayout(LooperHandler looper, int kind) {
    this.kind = kind;
  }
}
