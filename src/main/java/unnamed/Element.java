/*
 * Abstract base whose only field, delay, starts at zero for every subclass.
 */
package unnamed;

public abstract class Element {
    public int delay = 0;
}
