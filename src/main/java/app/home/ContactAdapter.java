/*
 * Shows contacts with a photo, name and formatted number, and narrows them with a text filter. The
 * full list and the shown list start as the same object. On each query the filter builds a new
 * list from the full one and publishResults swaps it in, so filtering never alters contacts
 * itself. A tap passes back both the position and the Contact from the shown list, so callers do
 * not need to map the position back to the full list.
 */
package app.home;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.Contact;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the in-app contact sheet. The filter keeps the contacts whose name or number contains
 * the typed text (case-insensitive); a tap reports the row's position in the filtered list.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> implements Filterable {

    public interface OnContactClickListener {
        void onContactClick(int position, Contact model);
    }

    private final ArrayList<Contact> contacts;
    /**
     * The list the rows are bound to: either contacts itself or the latest filter result.
     */
    private List<Contact> shown;
    private final OnContactClickListener listener;

    public ContactAdapter(ArrayList<Contact> contacts, OnContactClickListener listener) {
        this.contacts = contacts;
        this.shown = contacts;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact contact = shown.get(position);
        holder.name.setText(contact.getName());
        holder.number.setText(contact.getFormattedNumber());
        // A contact without a photo gets the phone icon directly. With a photo, the same icon
        // covers both loading and failure, so every recycled row ends up with its own image.
        if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
            Picasso.get().load(Uri.parse(contact.getPhoto())).placeholder(R.drawable.ic_phone_black_24dp).error(R.drawable.ic_phone_black_24dp).into(holder.photo);
        } else {
            holder.photo.setImageResource(R.drawable.ic_phone_black_24dp);
        }
        holder.itemView.setOnClickListener(v -> {
            // NO_POSITION occurs while a row is being removed or re-laid out, for example during a
            // filter refresh, and such taps are dropped.
            int at = holder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION) listener.onContactClick(at, shown.get(at));
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lower-cased with the root locale and trimmed, so typing "  ANI "
                // matches a contact named "Rani".
                String query = constraint.toString().toLowerCase(Locale.ROOT).trim();
                List<Contact> found = new ArrayList<>();
                for (Contact contact : contacts) {
                    // An empty query keeps every contact. Names are compared lower-cased. Numbers
                    // are compared as stored through getNumber, not the formatted number on
                    // screen, so the typed digits must appear in that raw number.
                    if (query.isEmpty() || contact.getName().toLowerCase(Locale.ROOT).contains(query)
                            || contact.getNumber().contains(query)) {
                        found.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so swapping the list and notifying happen where RecyclerView expects
                // them.
                shown = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView number;

        ViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.name);
            number = view.findViewById(R.id.number);
        }
    }
}
