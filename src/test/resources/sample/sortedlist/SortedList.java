/*
 * Sample parsing input: insert prepends without sorting, repOK counts nodes in a loop over next,
 * and countFrom counts them recursively, giving the loop and recursion cases.
 */
package sortedlist;

public class SortedList {
    Node header;
    int size, modCount;

    public void insert(int value) {
        Node node = new Node();
        node.value = value;
        node.next = header;
        header = node;
        size++;
    }

    public boolean repOK() {
        int count = 0;
        Node current = header;
        while (current != null) {
            count++;
            current = current.next;
        }
        return count == size;
    }

    public boolean repOK_size() {
        return size >= 0 && this.modCount >= 0;
    }

    public int countFrom(Node node) {
        if (node == null)
            return 0;
        int rest = countFrom(node.next);
        return rest + 1;
    }
}
