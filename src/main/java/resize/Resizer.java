/*
 * Maps one Size to another, so implementations can be combined in ResizerChain.
 */
package resize;

public interface Resizer {
	Size resize(Size size);
}
