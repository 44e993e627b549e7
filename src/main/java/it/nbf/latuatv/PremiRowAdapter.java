/*
 * Renders PremioItem rows from premirow_layout in one of two modes chosen per item. A normal row
 * shows description, required points and an optional arrow; a refresh row shows lbl_aggiornalista
 * across the full width. Colours come from the pref_c02 key (backgrounds) and the pref_fc02 key
 * (text and arrow tint) in the default SharedPreferences. Each value is prefixed with the
 * lbl_prefcolor string and parsed by Color.parseColor, with the bundled lbl_c02 and lbl_fc02
 * strings as fallback. getView hands every row to bindView.
 */
package it.nbf.latuatv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.applibrary.PremioItem;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class PremiRowAdapter extends ArrayAdapter<PremioItem> {
	
	/**
	 * Context given at construction. bindView uses it for preferences and for some string and
	 * drawable lookups.
	 */
	Context context; 

    public PremiRowAdapter(Context context, int resourceId,
                                    List<PremioItem> items) {
            super(context, resourceId, items);
            this.context = context;
    }

    /**
     * Caches the three child views so that a recycled row skips findViewById.
     */
    private class ViewHolder {
            public TextView descriptionText;
            public TextView pointsText;
            public ImageView arrow;
            
    }

    /**
     * Rows are recycled through the ViewHolder stored in the tag, so each branch must set the
     * visibility, layout params, padding and gravity it relies on.
     */
    @SuppressLint("InflateParams")
	public View bindView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            PremioItem rowItem = getItem(position);
            // Preferences are read on every bind, so a colour change shows on the next rows drawn.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)
                                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    holder = new ViewHolder();
                    // With a null parent, the layout_ attributes on the row XML root are not
                    // applied.
                    convertView = mInflater.inflate(R.layout.premirow_layout, null);
                    holder.descriptionText = convertView.findViewById(R.id.premirow_txtDescr);
                    holder.pointsText = convertView.findViewById(R.id.premirow_txtNrPunti);
                    holder.arrow = convertView.findViewById(R.id.premirow_listItemArrow);
                    convertView.setTag(holder);
            } else {
                    holder = (ViewHolder) convertView.getTag();
            }
            
            // Only an exact S selects the normal row. Any other value, including a lowercase s,
            // gives the refresh row.
            if(rowItem.getListMode().equals("S")){
                //modalità Lista
            	holder.pointsText.setVisibility(View.VISIBLE);
            	holder.descriptionText.setVisibility(View.VISIBLE);
                holder.pointsText.setPadding(0, 0, 0, 0);
                // Restores the wrap-content size, zero padding and left gravity that the refresh
                // branch may have left on a recycled view.
                holder.pointsText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        		holder.pointsText.setGravity(Gravity.LEFT);            	
        		
        		holder.descriptionText.setText(rowItem.getDescription());
        		// With points 50, the line reads lbl_puntirichiesti, a space, then 50. An empty
        		// points value leaves the line blank.
        		holder.pointsText.setText(!rowItem.getPoints().equals("")?(convertView.getResources().getString(R.string.lbl_puntirichiesti)+" "+rowItem.getPoints()):"");
            	// Only an exact N hides the arrow. INVISIBLE keeps the arrow's space in the
            	// layout.
            	if(rowItem.getShowArrow().equals("N")){
            		holder.arrow.setVisibility(View.INVISIBLE);
            	}else{
            		holder.arrow.setVisibility(View.VISIBLE);
					//1) cambia il colore delle frecce
                    try{
                            Drawable img1 = convertView.getResources().getDrawable(R.drawable.list_item_arrow );
                            // The tint string is lbl_prefcolor followed by the stored pref_fc02.
                            // If parseColor rejects it, the catch repeats the tint with lbl_fc02.
                            img1.setColorFilter(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02",convertView.getResources().getString(R.string.lbl_fc02))), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }catch(Exception exception){
                            Drawable img1 = convertView.getResources().getDrawable(R.drawable.list_item_arrow );
                            img1.setColorFilter(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
					//2) cambia l'immagine del tasto
					Drawable drawable;
					try{
						// setBackground exists from API 16. Older releases use
						// setBackgroundDrawable, and the catch falls back to it as well.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		            		drawable = context.getResources().getDrawable(R.drawable.list_item_arrow);
		            		holder.arrow.setBackground(drawable);
		            	}else{
		            		drawable = context.getResources().getDrawable(R.drawable.list_item_arrow);
		            		holder.arrow.setBackgroundDrawable(drawable);
		            	}
					}catch(Exception exception){
						drawable = context.getResources().getDrawable(R.drawable.list_item_arrow);
						holder.arrow.setBackgroundDrawable(drawable);						
					}
            	
            	}
            }else{
            	//modalita Aggiorna
            	holder.descriptionText.setVisibility(View.GONE);
            	holder.pointsText.setVisibility(View.VISIBLE);
				// The refresh row hides the arrow whatever state a reused view had.
				holder.arrow.setVisibility(View.INVISIBLE);
                holder.descriptionText.setVisibility(View.GONE);
				// Full width here; list mode puts the row's own wrap-content params back when this
				// view is reused.
				holder.pointsText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.pointsText.setGravity(Gravity.CENTER_VERTICAL);
                // Padding is 20 pixels left and right. Of the two gravity calls, the CENTER call
                // below is the one that takes effect.
                holder.pointsText.setPadding(20, 0, 20, 0);
				holder.pointsText.setGravity(Gravity.CENTER);            	
				holder.pointsText.setText(context.getString(R.string.lbl_aggiornalista));
            }
            
            try {
				// Both text views are coloured even when descriptionText is GONE. All four calls
				// share one try. If pref_c02 parses but pref_fc02 does not, the catch also resets
				// the backgrounds to lbl_c02, so a bad text colour discards a valid background
				// colour.
				holder.descriptionText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.pointsText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.descriptionText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));				
                holder.pointsText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
            } catch (Exception exception) {
            	holder.descriptionText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
                holder.pointsText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
                holder.descriptionText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)));
                holder.pointsText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)));
            }          
            
            try {
                // The row itself gets the background colour in its own try. A failure here leaves
                // the text colours already set unchanged.
                convertView.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02",convertView.getResources().getString(R.string.lbl_c02))));
            } catch (Exception exception) {
            	convertView.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
            }


            // When a convertView was passed in, the returned view is that recycled view.
            return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // All rendering happens in bindView; getView only forwards the call.
            return bindView(position, convertView, parent);
    }
}
