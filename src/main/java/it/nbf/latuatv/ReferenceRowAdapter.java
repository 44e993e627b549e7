/*
 * Renders ReferenzaItem rows from referenzerow_layout. A normal row shows the client description
 * and a contact line built from the item's cell and email values. Any other list mode gives a
 * single full-width row with lbl_aggiornalista. Arrow visibility follows the item's status, not
 * the mode. Colours come from the pref_c02 and pref_fc02 keys in the default SharedPreferences,
 * each prefixed with lbl_prefcolor and parsed by Color.parseColor, falling back to the bundled
 * lbl_c02 and lbl_fc02 strings. getView delegates to bindView, which reuses rows through a
 * ViewHolder kept in the view's tag.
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

import it.nbf.applibrary.ReferenzaItem;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class ReferenceRowAdapter extends ArrayAdapter<ReferenzaItem> {
	
	/**
	 * Context given at construction. bindView uses it for preferences, strings and the arrow
	 * drawable.
	 */
	Context context; 

    public ReferenceRowAdapter(Context context, int resourceId,
                                    List<ReferenzaItem> items) {
            super(context, resourceId, items);
            this.context = context;
    }

    /**
     * Caches the three child views so that a recycled row skips findViewById.
     */
    private class ViewHolder {
            public TextView clientText;
            public TextView emailText;
            public ImageView arrow;
    }

    @SuppressLint("InflateParams")
	public View bindView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ReferenzaItem rowItem = getItem(position);
            // Preferences are read again on every bind, so changed colours apply to the next rows
            // drawn.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)
                                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    holder = new ViewHolder();
                    // With a null parent, the layout_ attributes on the row XML root are not
                    // applied.
                    convertView = mInflater.inflate(R.layout.referenzerow_layout, null);
                    holder.clientText = convertView.findViewById(R.id.referenzerow_txtClienteDescr);
                    holder.emailText = convertView.findViewById(R.id.referenzerow_txtCellEmail);
                    holder.arrow = convertView.findViewById(R.id.referenzerow_listItemArrow);
                    
                    // New rows start with all children visible. Recycled rows rely on the branches
                    // below to reset what those branches change.
                    holder.clientText.setVisibility(View.VISIBLE);
                    holder.emailText.setVisibility(View.VISIBLE);
                    holder.arrow.setVisibility(View.VISIBLE);
                    
                    convertView.setTag(holder);
            } else {
                    holder = (ViewHolder) convertView.getTag();
            }
            
            //Se il dato è destinato all'aggiornamento della lista a video
            if(rowItem.getListMode().equals("S")){
				// Only an exact S gives the normal row. clientText is shown again because the
				// refresh branch hides it.
				holder.emailText.setVisibility(View.VISIBLE);
                holder.clientText.setVisibility(View.VISIBLE);
                holder.emailText.setPadding(0, 0, 0, 0);
                // Undoes the full width, padding and centring that a refresh row may have left on
                // emailText.
                holder.emailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        		holder.emailText.setGravity(Gravity.LEFT);            	
            	holder.clientText.setText(rowItem.getDescription());
        		String email="";
        		// When both values are set, they are joined with lbl_minus between spaces.
        		// Otherwise the non-empty one is shown, and the line stays empty when both are
        		// empty. For example, cell 123 with no email gives just 123.
        		if (!rowItem.getCell().equals("") && !rowItem.getEmail().equals(""))
        			email=rowItem.getCell()+" "+convertView.getResources().getString(R.string.lbl_minus)+" "+rowItem.getEmail();
        		else if (!rowItem.getCell().equals("") && rowItem.getEmail().equals(""))
        			email=rowItem.getCell();
        		else if (rowItem.getCell().equals("") && !rowItem.getEmail().equals(""))
        			email=rowItem.getEmail();
				holder.emailText.setText(email);
            }else{
            	//modalita Aggiorna
            	holder.clientText.setVisibility(View.GONE);
				holder.emailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.emailText.setGravity(Gravity.CENTER_VERTICAL);
                // Padding is 20 pixels left and right. The CENTER gravity set next replaces
                // CENTER_VERTICAL.
                holder.emailText.setPadding(20, 0, 20, 0);
				holder.emailText.setGravity(Gravity.CENTER);            	
				holder.emailText.setText(context.getString(R.string.lbl_aggiornalista));
            }
            
            try {
				// All four colour calls share one try. If pref_c02 parses but pref_fc02 fails, the
				// catch resets the backgrounds to lbl_c02 as well.
				holder.clientText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.emailText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.clientText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));				
                holder.emailText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
            } catch (Exception exception) {
            	holder.clientText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
                holder.emailText.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
                holder.clientText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)));
                holder.emailText.setTextColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)));
            }          
            
            // The arrow depends only on status. Exactly 0 shows it and any other value hides it,
            // in both modes, so a refresh row whose item has status 0 also shows an arrow.
            if(!rowItem.getStatus().equals("0")){
            	holder.arrow.setVisibility(View.INVISIBLE);
            } else{
            	holder.arrow.setVisibility(View.VISIBLE);
            	//1) cambia il colore delle frecce
				try{
					// The tint colour is lbl_prefcolor plus pref_fc02. If that fails, it is lbl_prefcolor
					// plus lbl_fc02.
					Drawable img1 = convertView.getResources().getDrawable(R.drawable.list_item_arrow );
					img1.setColorFilter(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_fc02",convertView.getResources().getString(R.string.lbl_fc02))), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}catch(Exception exception){
					Drawable img1 = convertView.getResources().getDrawable(R.drawable.list_item_arrow );
					img1.setColorFilter(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_fc02)), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				//2) cambia l'immagine del tasto
				Drawable drawable;
				try{
					// setBackground exists from API 16. Older releases, and the catch, use
					// setBackgroundDrawable.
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
            
            try {
                // The row background is set in a separate try, so a failure here leaves the child
                // colours as they are.
                convertView.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+sharedPreferences.getString("pref_c02",convertView.getResources().getString(R.string.lbl_c02))));
            } catch (Exception exception) {
            	convertView.setBackgroundColor(android.graphics.Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor)+convertView.getResources().getString(R.string.lbl_c02)));
            }


            // When a convertView was passed in, the returned view is that recycled view.
            return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // getView only forwards the call to bindView.
            return bindView(position, convertView, parent);
    }
}
