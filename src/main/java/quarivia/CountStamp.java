/*
 * Mutable pair of a count and a timestamp, both starting at zero.
 */
package quarivia;

public class CountStamp
{
    public int count = 0;
    public long timestamp = 0;
}
