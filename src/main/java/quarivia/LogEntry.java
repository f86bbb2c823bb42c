/*
 * Holds one queued log message with its level and urgent flag.
 */
package quarivia;

public class LogEntry
{
  int level;
  String message;
  boolean urgent;
}
