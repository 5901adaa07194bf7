/*
 * A callback for a tapped list item that receives the item's data and its position.
 */
package listener;

public interface OnItemClickListener<T> {
    void onItemClick(T data, int position);
}
