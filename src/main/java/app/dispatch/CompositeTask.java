/*
 * Packs five two-argument callbacks into one class, with kind choosing the branch in d and target
 * holding the value that branch works on. Kind 0 decides whether a chain node counts as handled,
 * then links it to the previous node and passes a Capabilities value along. Kind 1 scores a
 * request's description against a string. Kind 2 drains a connector's pending callbacks and
 * reports a connection error to each one. Kind 3 forwards a result to an offload handler, and kind
 * 4 and every other kind search text for characters or strings, returning an index and length pair
 * or null.
 */
package app.dispatch;

import app.ServiceDescriptor;
import app.connection.ClientConnection;
import app.connection.ClientConnector;
import app.log2.OffloadResultHandler;
import app.payment.Location;
import app.payment.ResultException;
import app.startup2.AppStartup;
import app.tls.AbstractConverter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class CompositeTask extends kb.d_2 implements jb.p_2 {
   /**
    * Chooses the branch of d; any value outside 0 to 4 takes the string-search default branch.
    */
   public final int kind;
   /**
    * Each branch casts this to its own type: Capabilities, String, ClientConnector,
    * OffloadResultHandler, char array or List, so kind and target must be built together.
    */
   public final Object target;

   public CompositeTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The types of both arguments and of the result depend on kind: kinds 0, 1, 4 and the default
    * return a value, while kinds 2 and 3 return Unit.
    */
   public final Object d(Object first, Object second) {
      switch(this.kind) {
      case 0: {
         ChainNode previous = (ChainNode)first;
         ChainNode current = (ChainNode)second;
         Capabilities context = (Capabilities)this.target;
         boolean handled;
         ActionResult currentRecord;
         // A current node whose result has priority 250 counts as handled before any origin is
         // looked at.
         if (current != null && (currentRecord = current.result) != null && currentRecord.getPriority() == 250) {
            handled = true;
         } else {
            ActionResult record;
            Location origin;
            // Failing that, a current result with a local origin counts as handled.
            if (current != null && (record = current.result) != null && (origin = record.origin) != null && origin.isLocal()) {
               handled = true;
            } else {
               ActionResult previousRecord;
               Location previousOrigin;
               // Last, a previous node with a non-local origin counts as handled; every other
               // case, including both nodes being null, is left unhandled.
               if (previous != null && (previousRecord = previous.result) != null && (previousOrigin = previousRecord.origin) != null && !previousOrigin.isLocal()) {
                  handled = true;
               } else {
                  handled = false;
               }
            }
         }

         // Handled: only the previous node takes the context, and current is not linked.
         if (handled) {
            if (previous != null) {
               previous.assignValue(context);
            }
         } else {
            // Unhandled: current links back to previous and takes previous's found value, or the
            // context when previous is null or finds nothing; with a null previous, current gets
            // the context.
            if (current != null) {
               current.next = previous;
            }

            if (current != null) {
               Capabilities value = null;
               if (previous != null) {
                  value = previous.findValue();
               }

               if (value == null) {
                  value = context;
               }

               current.assignValue(value);
            }
         }

         return handled;
      }
      case 1: {
         JobRequest2 request = (JobRequest2)first;
         ((Number)second).intValue();
         ServiceDescriptor descriptor = request.target;
         String expected = (String)this.target;
         int match;
         // The score is 3 when the check on the descriptor's description (null for a null
         // descriptor) and the expected string passes, and 0 otherwise.
         if (kb.c_2.a(descriptor != null ? descriptor.getDescription() : null, expected)) {
            match = 3;
         } else {
            match = 0;
         }

         return match;
      }
      case 2: {
         ClientConnection connection = (ClientConnection)first;
         Exception error = (Exception)second;
         ClientConnector connector = (ClientConnector)this.target;
         ArrayList callbacks;
         // The list is copied and cleared under its own monitor, so each queued callback runs once
         // and outside the lock, and callbacks added later wait for the next failure.
         synchronized(connector.pendingCallbacks) {
            callbacks = new ArrayList((Collection)connector.pendingCallbacks);
            connector.pendingCallbacks.clear();
         }

         // When nothing is pending, the error reaches neither the connector nor any callback.
         if (!callbacks.isEmpty()) {
            // The connector's own onEvent, with a null connection, runs first, and only when
            // hasErrorCodeInChain accepts the error for 400 and 410.
            if (AppStartup.hasErrorCodeInChain(error, 400, 410)) {
               ((ClientConnector)this.target).onEvent(null, error);
            }

            Iterator iterator = callbacks.iterator();

            // Every drained callback gets the same connection and error, in the copied list's
            // order.
            while(iterator.hasNext()) {
               jb.p_2 callback = (jb.p_2)iterator.next();
               callback.d(connection, error);
            }
         }

         return kotlin.Unit.INSTANCE;
      }
      case 3: {
         ResultException result = (ResultException)second;
         ((OffloadResultHandler)this.target).apply(kb.c_2.a(first, Boolean.TRUE), result);
         return kotlin.Unit.INSTANCE;
      }
      case 4: {
         CharSequence text = (CharSequence)first;
         int index = ((Number)second).intValue();
         kb.c_2.e(text, "$this$$receiver");
         // target holds the characters to look for; a match yields a pair of the match index and
         // length 1.
         char[] chars = (char[])this.target;
         kb.c_2.e(text, "<this>");
         search: {
            // One character over a String goes to String.indexOf from index, which returns -1 when
            // nothing matches and treats a negative start as 0.
            if (chars.length == 1 && text instanceof String) {
               int length = chars.length;
               if (length != 0) {
                  if (length != 1) {
                     throw new IllegalArgumentException("Array has more than one element.");
                  }

                  char single = chars[0];
                  index = ((String)text).indexOf(single, index);
               } else {
                  throw new NoSuchElementException("Array is empty.");
               }
            } else {
               // The general path clamps a negative start to 0, then tests every candidate at each
               // position up to the last index, passing false to equalsIgnoreCaseChar.
               if (index < 0) {
                  index = 0;
               }

               int lastIndex = rb.e_2.P(text);
               if (index <= lastIndex) {
                  while(true) {
                     char current = text.charAt(index);

                     for (char candidate : chars) {
                        if (AbstractConverter.equalsIgnoreCaseChar(candidate, current, false)) {
                           // On a match, index stays at the matching position and the reset to -1
                           // is skipped; for text "abc", chars {'x','c'} and start 0, positions 0
                           // and 1 fail and 2 matches, giving the pair (2, 1).
                           break search;
                        }
                     }

                     if (index == lastIndex) {
                        break;
                     }

                     ++index;
                  }
               }

               // Reached only when no position matched, which includes a start past the end of the
               // text.
               index = -1;
            }
         }

         util.pair.Pair match;
         if (index < 0) {
            match = null;
         } else {
            match = new util.pair.Pair(index, 1);
         }

         return match;
      }
      default: {
         CharSequence text = (CharSequence)first;
         int index = ((Number)second).intValue();
         kb.c_2.e(text, "$this$$receiver");
         // target is the list of search strings; the result pairs the match position with the
         // matched string's length.
         Collection strings = (Collection)(List)this.target;
         int size = strings.size();
         util.pair.Pair result = null;
         util.pair.Pair found;
         search: {
            // A single string is passed to rb.e_2.T from index, and a negative position from it
            // means no match.
            if (size == 1) {
               Iterable iterable = (Iterable)strings;
               Object single;
               if (iterable instanceof List) {
                  List list = (List)iterable;
                  int listSize = list.size();
                  if (listSize != 0) {
                     if (listSize != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                     }

                     single = list.get(0);
                  } else {
                     throw new NoSuchElementException("List is empty.");
                  }
               } else {
                  Iterator iterator = iterable.iterator();
                  if (iterator.hasNext()) {
                     single = iterator.next();
                     if (iterator.hasNext()) {
                        throw new IllegalArgumentException("Collection has more than one element.");
                     }
                  } else {
                     throw new NoSuchElementException("Collection is empty.");
                  }
               }

               String string = (String)single;
               int position = rb.e_2.T(text, string, index, false, 4);
               if (position >= 0) {
                  found = new util.pair.Pair(position, string);
               } else {
                  found = null;
               }
            } else {
               // With several strings, each position is tried from the clamped start, and the
               // strings are tested in list order, so an earlier string wins at a shared position.
               if (index < 0) {
                  index = 0;
               }

               // For a step-1 closed range, the last value equals text.length(), so the scan also
               // tries the position just after the final character.
               int last = kotlin.ranges.IntProgression.Companion.fromClosedRange(index, text.length(), 1).getLast();
               // String text and other CharSequence types use different region checks but the same
               // scan order; a candidate is taken as soon as its check returns true.
               if (text instanceof String) {
                  if (index <= last) {
                     while(true) {
                        Iterator iterator = ((Iterable)strings).iterator();

                        String candidate;
                        do {
                           if (!iterator.hasNext()) {
                              candidate = null;
                              break;
                           }

                           candidate = (String)iterator.next();
                        } while(!rb.m_2.J(0, index, candidate.length(), candidate, (String)text, false));

                        if (candidate != null) {
                           found = new util.pair.Pair(index, candidate);
                           break search;
                        }

                        if (index == last) {
                           break;
                        }

                        ++index;
                     }

                     found = null;
                  } else {
                     found = null;
                  }
               } else if (index <= last) {
                  while(true) {
                     Iterator iterator = ((Iterable)strings).iterator();

                     String candidate;
                     do {
                        if (!iterator.hasNext()) {
                           candidate = null;
                           break;
                        }

                        candidate = (String)iterator.next();
                     } while(!rb.e_2.Y(candidate, text, index, candidate.length(), false));

                     if (candidate != null) {
                        found = new util.pair.Pair(index, candidate);
                        break search;
                     }

                     if (index == last) {
                        break;
                     }

                     ++index;
                  }

                  found = null;
               } else {
                  found = null;
               }
            }
         }

         // The matched string is replaced by its length; null means no string matched from the
         // start.
         if (found != null) {
            Object position = found.first;
            Integer length = ((String)found.second).length();
            result = new util.pair.Pair(position, length);
         }

         return result;
      }
      }
   }
}
