/*
 * Serves two roles picked by constructor, with the three Object fields holding whichever set was
 * passed and each method casting them to its own types. With a Scope, a fragment list and a style
 * list, e applies the styles to the non-null fragments and returns the list to render. Some styles
 * change every fragment's text or settings, while bold and italic add markup to a shared marker
 * fragment that then wraps the fragments or is merged with them. With an AbstractDispatcher, a
 * JobRequest and a RowLayout, g runs a dispatch task through Executor2 while holding the lock
 * taken from the dispatcher's lifecycle owner.
 */
package app.dispatch;

import android.os.PersistableBundle;
import app.PersistableState;
import app.barcode.FieldMap;
import app.barcode.Scope;
import app.connection.RowLayout;
import app.data.NamedHandle;
import app.ui.helpers.AppUtils;
import executor.Executor2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import rules.Alignment;
import rules.BoldFormat;
import rules.FillMode;
import rules.ItalicFormat;
import rules.MergeMode;
import rules.Style;
import rules.UnderlineFormat;
import text.TextFragment;
import text.TextPipeline;

public final class TextTransformer extends kb.d_2 implements jb.t_2, jb.l {
   public final Object owner;
   /**
    * A fragment list for e, where null counts as empty, or a JobRequest for g.
    */
   public final Object parts;
   public final Object config;

   /**
    * Dispatch-role constructor, used with g.
    */
   public TextTransformer(AbstractDispatcher owner, JobRequest parts, RowLayout config) {
      this.owner = owner;
      this.parts = parts;
      this.config = config;
   }

   public Object e(Object input) {
      TextPipeline pipeline = (TextPipeline)input;
      FieldMap session = ((Scope)this.owner).session;
      List parts = (List)this.parts;
      cb.s_2 empty = cb.s_2.e;
      // A null list falls back to cb.s_2.e, which is also returned when no non-null fragment
      // remains.
      List source = parts == null ? empty : parts;
      ArrayList styles = (ArrayList)this.config;
      pipeline.getClass();
      Iterable items = (List)source;
      ArrayList fragments = new ArrayList();

      // Null entries are dropped; the kept items are used as TextFragment below.
      for (Object item : items) {
         if (item != null) {
            fragments.add(item);
         }
      }

      if (fragments.size() > 0) {
         Style noStyle = null;
         // The marker collects the bold and italic markup and mirrors the case and fill styles, so
         // it can wrap or merge with the fragments.
         TextFragment marker = new TextFragment(null, new char[0], 7);
         Iterator iterator = styles.iterator();

         while(true) {
            boolean hasNext = iterator.hasNext();
            boolean isFill = true;
            if (!hasNext) {
               break;
            }

            Style style = (Style)iterator.next();
            String markup;
            // Bold passes "*" and italic passes "_" to marker.append with true, in style-list
            // order.
            if (kb.c_2.a(style, BoldFormat.INSTANCE)) {
               markup = "*";
            } else {
               if (!kb.c_2.a(style, ItalicFormat.INSTANCE)) {
                  // Lower and upper case rewrite every fragment's text using the session locale
                  // and leave the marker unchanged.
                  if (kb.c_2.a(style, Alignment.LOWER_CASE)) {
                     for (TextFragment fragment : (ArrayList<TextFragment>)fragments) {
                        fragment.append(fragment.getText().toLowerCase(session.locale), false);
                     }

                     continue;
                  }

                  if (kb.c_2.a(style, Alignment.UPPER_CASE)) {
                     for (TextFragment fragment : (ArrayList<TextFragment>)fragments) {
                        fragment.append(fragment.getText().toUpperCase(session.locale), false);
                     }

                     continue;
                  }

                  // The capitalize styles are set only on fragments with no alignment yet, so the
                  // first one listed wins for each fragment, while the marker keeps the last.
                  if ((kb.c_2.a(style, Alignment.CAPITALIZE) ? true : kb.c_2.a(style, Alignment.CAPITALIZE_WORDS)) ? true : kb.c_2.a(style, Alignment.CAPITALIZE_FIRST)) {
                     for (TextFragment fragment : (ArrayList<TextFragment>)fragments) {
                        if (fragment.getAlignment() == null) {
                           fragment.alignment = style;
                        }
                     }

                     marker.alignment = style;
                     continue;
                  }

                  // Underline or FILL becomes the fill mode of every fragment and of the marker,
                  // the last one listed winning; any other style is ignored.
                  if (!(style instanceof UnderlineFormat)) {
                     isFill = kb.c_2.a(style, FillMode.FILL);
                  }

                  if (isFill) {
                     Iterator fragmentIterator = fragments.iterator();

                     while(fragmentIterator.hasNext()) {
                        ((TextFragment)fragmentIterator.next()).fillMode = style;
                     }

                     marker.fillMode = style;
                  }

                  continue;
               }

               markup = "_";
            }

            marker.append(markup, true);
         }

         // The check on the marker text decides between the path that adds no markup and the path
         // that wraps or merges with it.
         boolean blank = rb.e_2.V(marker.getText());
         MergeMode mergeAll = MergeMode.ALL;
         if (blank) {
            // With MergeMode.ALL, the fragments are joined into one, which takes the first
            // non-null alignment and fill mode found in fragment order, or null.
            if (styles.contains(mergeAll)) {
               TextFragment merged = new TextFragment(cb.k_2.v0(fragments, "", null, null, ActionFunction.FORMAT_ENTRY, 30), new char[0], 6);
               Iterator alignmentIterator = fragments.iterator();

               Object withAlignment;
               do {
                  if (!alignmentIterator.hasNext()) {
                     withAlignment = null;
                     break;
                  }

                  withAlignment = alignmentIterator.next();
               } while(((TextFragment)withAlignment).getAlignment() == null);

               TextFragment alignmentSource = (TextFragment)withAlignment;
               merged.alignment = alignmentSource != null ? alignmentSource.getAlignment() : null;
               Iterator fillIterator = fragments.iterator();

               Object withFill;
               do {
                  if (!fillIterator.hasNext()) {
                     withFill = null;
                     break;
                  }

                  withFill = fillIterator.next();
               } while(((TextFragment)withFill).fillMode == null);

               TextFragment fillSource = (TextFragment)withFill;
               merged.fillMode = fillSource != null ? fillSource.fillMode : noStyle;
               return AppUtils.singletonList2(merged);
            }

            // Without merging, the filtered fragments are returned as they are.
            return fragments;
         }

         LinkedList result = new LinkedList();
         if (styles.contains(mergeAll)) {
            // When merging with markup, the marker text is passed twice to the join, alongside the
            // fragments.
            TextFragment merged = new TextFragment(cb.k_2.v0(fragments, "", marker.getText(), marker.getText(), ActionFunction.CLASSIFY, 24), new char[0], 6);
            Iterator alignmentIterator = fragments.iterator();

            Object withAlignment;
            do {
               if (!alignmentIterator.hasNext()) {
                  withAlignment = null;
                  break;
               }

               withAlignment = alignmentIterator.next();
            } while(((TextFragment)withAlignment).getAlignment() == null);

            TextFragment alignmentSource = (TextFragment)withAlignment;
            merged.alignment = alignmentSource != null ? alignmentSource.getAlignment() : null;
            Iterator fillIterator = fragments.iterator();

            Object withFill;
            do {
               if (!fillIterator.hasNext()) {
                  withFill = null;
                  break;
               }

               withFill = fillIterator.next();
            } while(((TextFragment)withFill).fillMode == null);

            TextFragment fillSource = (TextFragment)withFill;
            merged.fillMode = fillSource != null ? fillSource.fillMode : noStyle;
            result.add(merged);
            return result;
         }

         // The same marker object goes before and after the fragments, so two fragments give
         // marker, f1, f2, marker.
         result.add(marker);
         result.addAll(fragments);
         result.add(marker);
         return result;
      } else {
         return empty;
      }
   }

   /**
    * Casts the fields to the dispatch role's types and runs one dispatch task under the lifecycle
    * owner's lock.
    */
   public Integer g(Object request, Object state, Object extra, Object logConfig, Object bundleObject, Object payload, Boolean flag) {
      JobRequest job = (JobRequest)request;
      PersistableState persistableState = (PersistableState)state;
      LogConfig config = (LogConfig)logConfig;
      PersistableBundle bundle = (PersistableBundle)bundleObject;
      boolean enabled = flag;
      AbstractDispatcher dispatcher = (AbstractDispatcher)this.owner;
      NamedHandle lifecycle = dispatcher.lifecycle;
      JobRequest parts = (JobRequest)this.parts;
      RowLayout layout = (RowLayout)this.config;
      // A ReentrantLock owner is handed to LockedDispatchCall; any other owner is used as a
      // monitor around the call, and a null owner makes synchronized throw NullPointerException.
      Object lockOwner = lifecycle.owner;
      ReentrantLock lock;
      if (lockOwner instanceof ReentrantLock) {
         lock = (ReentrantLock)lockOwner;
      } else {
         lock = null;
      }

      Object result;
      if (lock != null) {
         result = Executor2.execute(lifecycle, null, new LockedDispatchCall(lock, payload, parts, job, dispatcher, extra, config, persistableState, layout, bundle, enabled));
      } else {
         synchronized(lockOwner) {
            result = Executor2.execute(lifecycle, null, new ExecutionTask(payload, parts, job, dispatcher, extra, config, persistableState, layout, bundle, enabled));
         }
      }

      // The executor's result is cast to Integer, so the task must give an Integer or null.
      return (Integer)result;
   }

   /**
    * Style-role constructor, used with e.
    */
   public TextTransformer(Scope owner, List parts, ArrayList config, int kind) {
      this.owner = owner;
      this.parts = parts;
      this.config = config;
   }
}
