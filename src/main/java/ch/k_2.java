package ch;

/**
 * Handle of a child attached to its parent job; disposing it detaches the child.
 */
public interface k_2 extends k0_2 {
}
