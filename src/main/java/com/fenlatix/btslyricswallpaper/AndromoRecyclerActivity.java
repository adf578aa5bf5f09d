/*
 * Builds the section grid when the base onCreate asks for the layout, then routes taps. Each
 * holder keeps the name it was last bound to and passes it to openEntry. openEntry either runs
 * Email28603 or starts the activity named by the package plus that name.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's sections, those of getActivityClasses, in a grid, each under its
 * *_activity_title string. A tap opens the section: an activity, or Email28603's e-mail.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    @Override
    protected void setupContentView() {
        setContentView(R.layout.dashboard_main);
        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // Two columns per row.
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recycler.setAdapter(new EntryAdapter());
    }

    /** Opens the entry named by a class name relative to the package. */
    void openEntry(String name) {
        // Compared by simple name, so the entry "Email28603" runs its intent instead of being
        // started as an activity. Any other name, such as "Foo", is started as the class
        // <package>.Foo.
        if (Email28603.class.getSimpleName().equals(name)) {
            new Email28603().runIntent(this);
        } else {
            ActivityLauncher.start(this, new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {

        /**
         * Read once when the adapter is built, so the entries and their count stay fixed for the
         * adapter's life.
         */
        private final String[] names = getActivityClasses();

        @Override
        public int getItemCount() {
            return names.length;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            final String name = names[position];
            // Stored on the holder because holders are reused; a click opens whatever name was
            // bound last.
            holder.name = name;
            // The title is found by name at runtime: the entry "Foo" uses the string
            // Foo_activity_title.
            holder.title.setText(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }

        final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView title;
            String name;

            EntryHolder(TextView title) {
                super(title);
                this.title = title;
                title.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                openEntry(name);
            }
        }
    }
}
