/*
 * Names four scanner states; their declaration order fixes their ordinal values.
 */
package scan;

/**
 * The states of a scanner.
 */
public enum ScanState
{
	DEFAULT, START, END, FINISHED;
}
