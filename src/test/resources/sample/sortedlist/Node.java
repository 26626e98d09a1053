/*
 * Linked node whose next field the loop and recursion samples follow.
 */
package sortedlist;

public class Node {
    int value;
    Node next;
}
