/*
 * Shows an album's track list under a header holding the album title, artist and cover art, all
 * taken from the first list item's title. Each time the inherited list is refreshed or renewed,
 * that title is parsed into an album|artist key. The cover is then loaded from the local art
 * database or fetched by a background task. A title too wide for the header gets an endless
 * scrolling ticker. The header views are bound once in onCreate and read by every header update,
 * so the header must not be rebuilt before creation finishes.
 */
package com.brivitix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitix.android.ui.util.RepositoryCommandType;
import com.brivitix.network.coverdownload.AlbumArtDataHelper;
import com.brivitix.network.coverdownload.AlbumArtPCRetrieveTask;
import com.brivitix.network.coverdownload.AlbumArtSearchTask;

public class AlbumView extends RepositoryNoSearchActivity {

    static final String MYAPID = "27739";
    private ImageView albumImageView;
    private TextView musicTitle;
    private TextView subTitle;
    /**
     * Both ticker Y positions are zero, so the ticker slides only sideways.
     */
    private static final float START_POS_Y = 0.0f;
    private static final float END_POS_Y = 0.0f;
    /**
     * Length of one ticker pass in milliseconds, so each slide takes ten seconds before it
     * restarts.
     */
    private static final int TICKER_DURATION = 10000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the inherited fonts and screen metrics already exist when
        // the header views are styled.
        initAlbumSubview();
        
    } 
    
    
    
    public void onLocationChanged(Location location) {
    }
    
    

    @Override
    public void onPause()
    {
		super.onPause();
		
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only request code 0 is handled here, and a cancelled result from it is just logged; any
    	// other code is left to the superclass call above.
    	switch(requestCode) 
    	{        
	    	case (0) :{
	    		if (resultCode == Activity.RESULT_CANCELED) { 
	    			
	    			Log.i("myApp", "OVERLAY CLOSED MAIN ACTIVITY ");        			
	    		}
	    		break; 
	    	}
        }            	    	
    }    
    
    
    @Override
    protected int getContentViewResID() {
        // This layout must contain the album_art, musicTitle and subtitle views that
        // initAlbumSubview binds.
        return R.layout.album_itemlist;
    }
    
    @Override
    protected boolean isShowArtImage() {
        return false;
    }

    @Override
    protected void refreshListView() {
        super.refreshListView();
        // The header is rebuilt after the superclass has reloaded the list, because it reads the
        // first item of the current list.
        setAlbumTitle();
    }

    @Override
    protected void renewListView() {
        super.renewListView();
        // As in refreshListView, the header follows the freshly renewed list.
        setAlbumTitle();
    }

    @Override
    protected int getTopHeight() {
        return 141;
    }

    /**
     * Builds the header from the first list item. A missing or empty list returns early and leaves
     * the title, image and ticker as they were.
     */
    private void setAlbumTitle() {
    	 if (this.getCurrentItemListWithCount() == null ||
                 this.getCurrentItemListWithCount().getListItems() == null ||
                 this.getCurrentItemListWithCount().getListItems().size() == 0)
    	   {
    	     return;
    	 }
        String  title = this.getCurrentItemListWithCount().getListItems().get(0).getTitle();
        
        boolean hasCoverArtOnPC=false;
        //title would be like this: album | artist | hasCoverArtOnPC
        if(title.contains(" | ")) {
            String artKey = null;
            String artist=null;            
            // Splitting on the bare pipe keeps the surrounding spaces, hence each trim. Example:
            // "Album X | Artist Y | false" gives three parts, so the title is "Album X", the key
            // "Album X|Artist Y", the subtitle "Artist Y" and hasCoverArtOnPC false. With four
            // parts the first is skipped and the next three are used the same way.
            String [] titles = title.split("\\|");
            if (titles.length==4) {
                title = titles[1].trim();
                artKey = titles[1].trim() + "|"+titles[2].trim();
                artist = titles[2].trim();
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // counts as false.
                hasCoverArtOnPC = Boolean.valueOf(titles[3].trim());
            }else if (titles.length==3) {
                title = titles[0].trim();
                artKey = titles[0].trim() + "|" +titles[1].trim();
                artist = titles[1].trim();
                hasCoverArtOnPC = Boolean.valueOf(titles[2].trim());
            }        
            // If the split gave neither three nor four parts, the whole raw title is shown and
            // artKey stays null, which hides the image below.
            this.musicTitle.setText(title);

            if (artKey!=null) {  //album art is available
                this.albumImageView.setVisibility(View.VISIBLE);
                this.subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(artist);

                //check the database; if the art is not there, search and start download
                if (artKey.toLowerCase().contains("unknown") && !hasCoverArtOnPC) {
                    // A key containing "unknown" in any case, with no copy on the PC, skips the
                    // database and shows the placeholder.
                    this.albumImageView.setImageBitmap(this.noPictureBitmap);
                }else{
                    AlbumArtDataHelper dbhelper = new AlbumArtDataHelper(this);
                    AlbumArtDataHelper.QueryResult queryResult= dbhelper.getAlbumArt(artKey);    //have to check the status
                    // The helper is closed right after its single lookup, and queryResult,
                    // including its bitmap, is used after the close.
                    dbhelper.close();
                    if(queryResult!=null){
                        // Status 0 shows the placeholder and 1 the stored image. Status 2 shows
                        // the placeholder while a background task fetches the art into
                        // albumImageView. Any other status leaves the image unchanged.
                        switch (queryResult.status) {
                            case 0: {
                                this.albumImageView.setImageBitmap(this.noPictureBitmap);
                                break;
                            } 
                            case 1: {
                                this.albumImageView.setImageBitmap(queryResult.artImage);
                                break;
                            } 
                            case 2: {
                                this.albumImageView.setImageBitmap(this.noPictureBitmap);
                                AlbumArtSearchTask searchtask;
                                AlbumArtPCRetrieveTask pcSearchTask;
                                // Art flagged as being on the PC is pulled from there; otherwise a
                                // search task runs and is told whether this list was opened with
                                // the audiobook command. Both run with their dialog turned off.
                                if(hasCoverArtOnPC){
                                    pcSearchTask = new AlbumArtPCRetrieveTask(this);
                                    pcSearchTask.disableDialog();
                                    pcSearchTask.execute(artKey, this.albumImageView);    
                                }else{
                                    searchtask = new AlbumArtSearchTask(this);                        
                                    searchtask.disableDialog();
                                    searchtask.execute(artKey, this.albumImageView, RepositoryCommandType.InitAudiobook == this.commandType);
                                }
                            } 
                        }//end switch
                    }
                    else{
                        // No database row means the placeholder, and no fetch is started.
                        this.albumImageView.setImageBitmap(this.noPictureBitmap);
                    }
                }
            }  
            else{
                this.albumImageView.setVisibility(View.GONE);
            }
        }
        else{
            this.musicTitle.setText(title);
            this.albumImageView.setVisibility(View.GONE);
        }// end if there is subTitle 

        // register a ticker  for text that won't fit into the visible text view area.
        if (musicTitle.getPaint().measureText(title) + 20 > (screenWidth - screenDensity*101)) {  //we need animation

            // The ticker starts when the text width plus 20 px exceeds the screen width minus 101
            // density-scaled pixels. Example: a 480 px screen at density 1.5 leaves 328.5, and a
            // 400 px title needs 420. The view is widened to 420 so the whole title is drawn, and
            // it slides from x 328.5 to -420.
            final ViewGroup.LayoutParams lp = musicTitle.getLayoutParams();
            lp.width = (int) musicTitle.getPaint().measureText(title) + 20;
            Animation mAnimation = new TranslateAnimation(screenWidth - screenDensity*101, -1* (musicTitle.getPaint().measureText(title) + 20), START_POS_Y, END_POS_Y);
            mAnimation.setDuration(TICKER_DURATION);
            mAnimation.setRepeatMode(Animation.RESTART);
            // RESTART with INFINITE repeats sends each pass back to its start and runs it again
            // without end.
            mAnimation.setRepeatCount(Animation.INFINITE);
            musicTitle.setAnimation(mAnimation);
        }
        else{
            // A title that fits drops any ticker left from an earlier list and returns the view to
            // full width.
            musicTitle.setAnimation(null);
            musicTitle.getLayoutParams().width = android.view.ViewGroup.LayoutParams.FILL_PARENT;             
        }      
    }

    /**
     * Binds the three header views and sets their fonts. findViewById returns null unless the
     * content view is already set, so this must follow the superclass creation.
     */
    private void initAlbumSubview() {
    	
    	
    	
        this.albumImageView = (ImageView) this.findViewById(R.id.album_art);
        this.musicTitle = (TextView) this.findViewById(R.id.musicTitle);
        this.subTitle = (TextView) this.findViewById(R.id.subtitle);
        this.musicTitle.setTypeface(mainBoldFont);
        this.subTitle.setTypeface(mainFont);
    }
}
