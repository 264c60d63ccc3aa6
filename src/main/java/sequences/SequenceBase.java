/*
 * Empty superclass with no members; SequencesKt extends it.
 */
package sequences;

public class SequenceBase {
}
