/*
 * Shows one Stream entry as a page with its icon, name, description, rating and an install button.
 * onCreate picks the entry by its position in the Stream.all cursor, taken from the arguments or
 * saved state, inflates it and closes the cursor. onCreateView fills the views, and the button
 * calls Utils.launchMarket with the stream id.
 */
package com.briterix.story;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.helpers.Utils;
import com.briterix.models.Stream;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StreamPageFragment extends Fragment {

  private View mView;
  
  private Stream mStream;
  private Integer mPosition;
  
  public static final String POSITION = "position";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Cursor cursor = Stream.all();
    
    // The page is found by index into the cursor, not by id, so the saved position is all that
    // restores it.
    this.mPosition = (savedInstanceState == null) ? this.getArguments().getInt(POSITION) : savedInstanceState.getInt("mPosition");
    cursor.moveToPosition(this.mPosition);
    this.mStream = Stream.inflateFromCursor(cursor);
    // The Stream is inflated first, so closing the cursor here leaves mStream usable.
    cursor.close();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("mPosition", this.mPosition);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    this.mView = inflater.inflate(R.layout.stories_item_stream, container, false);

    ImageView icon = (ImageView) this.mView.findViewById(R.id.stream_icon);
    TextView name = (TextView) this.mView.findViewById(R.id.stream_name);
    TextView description = (TextView) this.mView.findViewById(R.id.stream_description);
    RatingBar rating = (RatingBar) this.mView.findViewById(R.id.stream_rating);
    Button install = (Button) this.mView.findViewById(R.id.stream_install);
    
    ImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.displayImage(this.mStream.icon, icon, Utils.getImageLoaderOptions(this.getActivity(), true));
    
    name.setText(this.mStream.getTitle());
    description.setText(this.mStream.getDescription());
    // An empty description hides its view instead of leaving a blank gap.
    description.setVisibility(this.mStream.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
    rating.setRating(this.mStream.rating);
    
    install.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the id of the stream this page shows.
        Utils.launchMarket(StreamPageFragment.this.getActivity(), StreamPageFragment.this.mStream.id);
      }
    });
    
    return this.mView;
  }
}
