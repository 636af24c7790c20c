package ch;

/**
 * A job that can be attached to a parent job.
 */
public interface m_2 extends x0_2 {
}
