/*
 * Binds product items in a horizontal list. The first item is decorated with the total count, and
 * when the total exceeds the visible limit, the last visible item gets a view-more button that
 * reports its position to the click listener. Callers set the count, limit, item width and
 * listener; each item's remaining binding is left to the base adapter.
 */
package app.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HorizontalProductAdapter extends BaseProductAdapter {
  /**
   * Total shown on the first item. Here it is only compared with visibleLimit, never with the
   * number of items bound.
   */
  private int count = 0;
  private int visibleLimit = 10;
  /**
   * Null until setItemWidth is called, and until then items keep their inflated size. One instance
   * is shared by every bound item.
   */
  private LinearLayout.LayoutParams itemLayoutParams;

  public interface OnItemClickListener extends BaseItemClickListener {
    void onItemClick(int position);
  }

  public HorizontalProductAdapter(Activity activity) {
    super(activity);
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setItemWidth(int width) {
    itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  public void setOnItemClickListener(OnItemClickListener itemClickListener) {
    super.setItemClickListener(itemClickListener);
  }

  public void setVisibleLimit(int limit) {
    this.visibleLimit = limit;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Holders are recycled, so every branch below sets both side layouts explicitly to clear
    // decorations left from an earlier position.
    if (itemLayoutParams != null) {
      ((ProductViewHolder) holder).itemLayout.setLayoutParams(itemLayoutParams);
    }
    // The first item shows the total count; the last visible item offers "view more" when items are cut off
    if (position == 0) {
      ((ProductViewHolder) holder).countText.setText(String.valueOf(count));
      ((ProductViewHolder) holder).leftLayout.setVisibility(View.VISIBLE);
      ((ProductViewHolder) holder).rightLayout.setVisibility(View.GONE);
    } else {
      // Example: count 25 with the default limit 10 puts the button on position 9, while a count
      // of 10 or less shows none. A limit of 1 never shows it, since position 0 takes the first
      // branch.
      if (count > visibleLimit && position == visibleLimit - 1) {
        ((ProductViewHolder) holder).viewMoreButton.setColorFilter(Color.WHITE);
        ((ProductViewHolder) holder).viewMoreButton.setOnClickListener(
          view -> ((OnItemClickListener) getListener()).onItemClick(position)
        );
        ((ProductViewHolder) holder).leftLayout.setVisibility(View.GONE);
        ((ProductViewHolder) holder).rightLayout.setVisibility(View.VISIBLE);
      } else {
        ((ProductViewHolder) holder).leftLayout.setVisibility(View.GONE);
        ((ProductViewHolder) holder).rightLayout.setVisibility(View.GONE);
      }
    }
    // The base adapter's binding runs after these layout and decoration changes.
    super.onBindViewHolder(holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated without attaching, because RecyclerView adds the item view itself.
    return new ProductViewHolder(
      LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_horizontal, parent, false)
    );
  }

  /**
   * Looks up the side layouts, count text and button once per holder so each bind can reuse them.
   */
  static class ProductViewHolder extends BaseViewHolder {
    LinearLayout leftLayout, itemLayout, rightLayout;
    TextView countText;
    FloatingActionButton viewMoreButton;

    ProductViewHolder(View view) {
      super(view);
      leftLayout = view.findViewById(R.id.leftLayout);
      countText = view.findViewById(R.id.count);
      itemLayout = view.findViewById(R.id.itemLayout);
      rightLayout = view.findViewById(R.id.rightLayout);
      viewMoreButton = view.findViewById(R.id.viewMore);
    }
  }
}
