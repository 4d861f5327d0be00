/*
 * Turns four parallel lists into list rows, where row n takes element n of each list: two texts
 * and two image resource ids. The base adapter is given text1, so text1 sets the row count, and
 * the other three lists must be at least that long. setActivePosition picks one row to highlight
 * and expand, and a tap on that row's second line is passed by position to the listener set
 * through setCustomBtnListener.
 */
package au.net.i4m.androidapp.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.i4m.androidapp.R;

import java.util.List;

public class ListView1Adapter extends ArrayAdapter<String>{

    private static boolean logging = false;
    customBtnListener  customListener;
    /**
     * -1 matches no position, so until setActivePosition is called every row is collapsed.
     */
    private int activePosition = -1;

    private final Activity context;
    private final List text1;
    private final List text2;
    /**
     * Holds image resource ids, which are cast to int when a row is drawn.
     */
    private final List image1;
    private final List image2;

    public interface customBtnListener{
        public void onClickListView1Line2Btn(int Position);
    }

    public ListView1Adapter(Activity context, List text1, List text2,
                            List image1, List image2) {
        super(context, R.layout.utils_listview1_layout, text1);
        this.context = context;
        this.text1 = text1;
        this.text2 = text2;
        this.image1 = image1;
        this.image2 = image2;
        this.customListener = null;
    }

    public void setCustomBtnListener(customBtnListener listener){
        customListener = listener;
    }

    /**
     * Only stores the index; rows already on screen keep their look until the list redraws them.
     */
    public void setActivePosition(int position){
        activePosition = position;
    }

    /**
     * Inflates a fresh row on each call instead of reusing the passed-in view, so no state carries
     * over between positions.
     */
    public View getView(final int position, View view, ViewGroup parent) {

        //inflate the row view
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.utils_listview1_layout, null, true);

        //capture the container views
        View container1 = rowView.findViewById(R.id.listView1Line1Container);
        View container2 = rowView.findViewById(R.id.listView1Line2Container);

        //capture the content views
        TextView txtTitle1 = (TextView) rowView.findViewById(R.id.listView1Text1);
        TextView txtTitle2 = (TextView) rowView.findViewById(R.id.listView1Text2);
        ImageView imageView1 = (ImageView) rowView.findViewById(R.id.listView1Image1);
        ImageView imageView2 = (ImageView) rowView.findViewById(R.id.listView1Image2);

        //load the text data for the view
        if(text1.get(position) != null){
            txtTitle1.setText((String) text1.get(position));
        }
        if(text2.get(position) != null){
            txtTitle2.setText((String) text2.get(position));
        }

        //load the image data for the view
        if(image1.get(position) != null){
            imageView1.setImageResource((int) image1.get(position));
        }
        if(image2.get(position) != null){
            imageView2.setImageResource((int) image2.get(position));
        }

        //check for active item and show accordingly
        if(position == activePosition){
            rowView.setBackgroundResource(R.color.lightGrey);
            container2.setVisibility(View.VISIBLE);
        }
        else{
            rowView.setBackgroundResource(R.color.transparent);
            container2.setVisibility(View.GONE);
        }

        //set the click listener for the line 2 button
        container2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){

                // With no listener set, taps are ignored.
                if(customListener != null){
                    customListener.onClickListView1Line2Btn(position);
                }
            }
        });

        //return the row view
        return rowView;
    };
}
