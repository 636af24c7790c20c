package z8;

/**
 * A function from one value to another, as ErrorMapper maps resolved addresses to the first one.
 */
public interface k_2 {
    Object b(Object o);
}
