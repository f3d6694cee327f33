/*
 * Custom layout that inflates the loading bar layout into itself and tints its indeterminate
 * progress spinner with the configured primary brand colour, falling back to grey.
 */
package com.obbevio.mobileapp.fba.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.reddyk.mobileapp.R;

import com.obbevio.mobileapp.feature.common.settings.FeatureSettings;

public class LoadingBar extends RelativeLayout {

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.loading_bar, this, true);
        applyBrandColor(v);
    }
    
    /**
     * Stored colours lack the leading "#", so one is prepended before parsing; if parsing fails
     * the exception is printed and the colour already held is kept, grey or the parsed primary.
     */
    public void applyBrandColor(View view) {
		int pColor = Color.GRAY;
    	
		try {
			if(FeatureSettings.getInstance().get("FBA.Brand.Colour.Primary") != null) {
				pColor = Color.parseColor("#" + FeatureSettings.getInstance().get("FBA.Brand.Colour.Primary"));
			}
			
			if(FeatureSettings.getInstance().get("FBA.Brand.Colour.Secondary") != null) {
				Color.parseColor("#" + FeatureSettings.getInstance().get("FBA.Brand.Colour.Secondary"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
        ProgressBar pb = view.findViewById(R.id.progressBar);
        // MULTIPLY multiplies the drawable's pixels by the colour, so white areas take the brand
        // colour and darker areas stay darker.
        pb.getIndeterminateDrawable().setColorFilter(pColor, PorterDuff.Mode.MULTIPLY);
    }
}
