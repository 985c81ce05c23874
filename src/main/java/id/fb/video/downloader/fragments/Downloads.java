/*
 * Shows two lists on one screen: videos already saved on the device, loaded from DownloadManager
 * in onCreate, and downloads in progress, copied from the running DownloadService and kept current
 * through its listener callbacks. Every change to either list ends in updateView, which toggles
 * the two containers and the empty message, notifies both adapters and resizes both list views. A
 * saved video's click callback opens a menu to play, share, rename or delete it; rename and delete
 * change the file on disk, the media scanner and the DownloadManager record. The fragment
 * registers as a service listener when its view is built and unregisters when the view is
 * destroyed.
 */
package id.fb.video.downloader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import id.fb.video.downloader.DownloadService;
import id.fb.video.downloader.ImageActivity;
import id.fb.video.downloader.PlayVideo;
import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.DialogFactory;
import id.fb.video.downloader.components.DownloadManager;
import id.fb.video.downloader.components.DownloadedAdapter;
import id.fb.video.downloader.components.DownloadingAdapter;
import id.fb.video.downloader.model.DownloadHolder;
import id.fb.video.downloader.model.StoredVideo;
import id.fb.video.downloader.model.VideoType;
import id.fb.video.downloader.server.ParserUtils;
import id.fb.video.downloader.util.AsyncUtils;
import id.fb.video.downloader.util.Sharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Downloads extends BaseFragment
	implements AdapterView.OnItemClickListener, DownloadService.DownloadListener, DownloadedAdapter.ClickListener, DownloadingAdapter.ClickListener
{	
	/**
	 * Holds four entries in the order play, share, rename, delete; their positions 0 to 3 are the
	 * values switched on in onClick, so labels, icons and that switch must keep the same order.
	 */
	private BaseAdapter dialogAdapter;
	private DownloadedAdapter adapterDownloaded;
	private DownloadingAdapter adapterDownloading;
	/**
	 * Given to adapterDownloaded when the view is built; the fragment edits this list in place and
	 * then notifies the adapter.
	 */
	private List<StoredVideo> listDownloaded;
	/**
	 * Local copy of the service's downloads, with newly added ones inserted at index 0.
	 */
	private List<DownloadHolder> listDownloading;
	private ListView downloaded, downloading;
	private TextView emptyMessage;
	private View containerDownloading;
	private View containerDownloaded;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Loaded once per fragment creation, so the list outlives a recreated view.
		this.listDownloaded = DownloadManager.getDownloadedVideos(getActivity());
		this.listDownloading = new ArrayList<>();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
		this.emptyMessage = view.findViewById(R.id.infoText);
		this.emptyMessage.setText(R.string.empty);
		this.emptyMessage.setTextColor(Color.LTGRAY);
		this.emptyMessage.setTextSize(48.0f);
		this.adapterDownloaded = new DownloadedAdapter(this, this.listDownloaded);
		this.adapterDownloaded.setListener(this);
		this.adapterDownloading = new DownloadingAdapter(this, this.listDownloading);
		this.adapterDownloading.setListener(this);
		this.containerDownloading = view.findViewById(R.id.container_downloading);
		this.containerDownloaded = view.findViewById(R.id.container_downloaded);
		this.downloaded = view.findViewById(R.id.list_downloaded);
	    this.downloaded.setAdapter(this.adapterDownloaded);
	    this.downloaded.setVerticalScrollBarEnabled(false);
	    this.downloaded.setOnItemClickListener(this);
		this.downloading = view.findViewById(R.id.list_downloading);
	    this.downloading.setAdapter(this.adapterDownloading);
	    this.downloading.setVerticalScrollBarEnabled(false);
	    List<String> listDialog = Arrays.asList(Utility.getStringArray(getActivity(), R.string.play, R.string.share, R.string.rename, R.string.delete));
	    int[] iconsDialog = {R.drawable.ic_play_arrow_black_24dp, R.drawable.ic_share_black_24dp, R.drawable.ic_edit_black_24dp, R.drawable.ic_delete_black_24dp};
	    this.dialogAdapter = DialogFactory.getDialogIconAdapter(getActivity(), listDialog, iconsDialog);
	    // Copying before registering fills the list with downloads already running; later ones
	    // arrive through onAddedDownload. If the service is not running, the list stays empty
	    // until onServiceStarted.
	    copyListFromService();
	    DownloadService.addListener(this);
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateView();
	}
	
	@Override
	public void onDestroyView()
	{
		// Unregistering first stops service callbacks from touching views that are being torn
		// down.
		DownloadService.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.downloads);
	}
	
	@Override
	public String getSubtitle()
	{
		return null;
	}
	
	@Override
	public void onClick(final StoredVideo video, int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true).setAdapter(this.dialogAdapter, (dialog, which) ->
		{
			switch(which)
			{
				case 0 : playVideo(video); break;
				case 1 : shareVideo(video); break;
				case 2 : showRenameDialog(video); break;
				case 3 : showDeleteDialog(video); break;
			}
		});
		builder.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only the downloaded list has this listener, so position always indexes listDownloaded.
		playVideo(this.listDownloaded.get(position));
	}

	@Override
	public void onCancelClick(DownloadHolder holder, int position)
	{
		// The same button restarts a failed download (error set) or cancels an active one; nothing
		// happens when the service is not running.
		if(DownloadService.getInstance() != null)
		{
			if(holder.error != null)
				DownloadService.getInstance().restart(holder);
			else
				DownloadService.getInstance().cancel(holder);
			updateView();
		}
	}
	
	private void updateView()
	{
		// The null checks below cover callbacks that arrive before onCreateView has assigned the
		// views and adapters.
		if(isAlive())
		{
			if(this.containerDownloaded != null && this.containerDownloading != null)
			{
				// Example: with both lists empty, both containers are gone and only the empty
				// message shows.
				this.containerDownloaded.setVisibility(this.listDownloaded.isEmpty() ? View.GONE : View.VISIBLE);
				this.containerDownloading.setVisibility(this.listDownloading.isEmpty() ? View.GONE : View.VISIBLE);
				this.emptyMessage.setVisibility(this.listDownloaded.isEmpty() && this.listDownloading.isEmpty() ? View.VISIBLE : View.GONE);
			}
			if(this.adapterDownloaded != null && this.adapterDownloading != null)
			{
				this.adapterDownloaded.notifyDataSetChanged();
				this.adapterDownloading.notifyDataSetChanged();
				// Called after notifying, so the resizing works with the updated adapters.
				Utility.setListViewHeight(this.downloaded, 122);
				Utility.setListViewHeight(this.downloading, 122);
			}
		}
	}
	
	/**
	 * Updates only the visible rows in place instead of rebuilding the list on each progress tick.
	 */
	private void refreshDownloadingState()
	{
		if(this.isAlive())
		{
			int firstPosition = downloading.getFirstVisiblePosition();
			int lastPosition = downloading.getLastVisiblePosition();
			for(int i = firstPosition; i <= lastPosition && i < this.adapterDownloading.getCount(); i++)
			{
				// Child views are indexed from the first visible row: with positions 3 to 6
				// visible, children 0 to 3 hold items 3 to 6.
				View view = this.downloading.getChildAt(i - firstPosition);
				DownloadHolder holder = (DownloadHolder) this.adapterDownloading.getItem(i);
				this.adapterDownloading.updateViewHolder((DownloadingAdapter.ViewHolder) view.getTag(), holder);
			}
		}
	}

	private void playVideo(StoredVideo video)
	{
		// GIFs open in ImageActivity, every other type in PlayVideo; the path is passed as both
		// arguments.
		if(video.type == VideoType.GIF)
			startActivity(ImageActivity.getIntent(getActivity(), video.path, video.path));
		else
			startActivity(PlayVideo.getIntent(getActivity(), video.path, video.path));
	}

	private void shareVideo(StoredVideo video)
	{
		try
		{
			if(video.type == VideoType.GIF)
				Sharer.shareGif(getActivity(), video.title, new File(video.path));
			else
				Sharer.shareVideo(getActivity(), video.title, new File(video.path));
		}
		catch(Exception e)
		{
			// A share failure is logged to Crashlytics and shown as a short toast instead of
			// crashing.
			com.crashlytics.android.Crashlytics.logException(e);
			showText(R.string.error_occurred, Toast.LENGTH_SHORT);
		}
	}
	
	private void showRenameDialog(StoredVideo video)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.rename);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, null);
		
		File previousFile = new File(video.path);
		File parentDir = previousFile.getParentFile();
		String previousFileName = previousFile.getName();
		String extension = ParserUtils.getExtensionFromName(previousFileName);
		String previousName = previousFileName;
		
		// Only the last dot is cut, so "clip.v2.mp4" gives "clip.v2"; a name with no dot is kept
		// whole.
		if(previousFileName.contains("."))
			previousName = previousFileName.substring(0, previousFileName.lastIndexOf("."));
		
		DialogFactory.setupRenameVideoDialog(builder, getActivity(), parentDir,
				previousName, extension, title ->
				{
					// The new name is title and extension joined with no separator.
					final File newFile = new File(parentDir, title + extension);
					Context context = getActivity().getApplicationContext();
					// If the rename fails, the entry keeps its old path and title and an error
					// toast shows.
					if(previousFile.renameTo(newFile))
					{
						video.path = newFile.getPath();
						video.title = title;
						if(adapterDownloaded != null)
							adapterDownloaded.notifyDataSetChanged();
						
						// The scan callback is not called on the main thread, so the adapter
						// refresh inside it is posted there.
						MediaScannerConnection.scanFile(context,
								new String[]{newFile.getPath()}, null,
								(path, uri) ->
								{
									video.uri = uri;
									// The stored record is removed and added again so it carries
									// the new path, title and uri.
									DownloadManager.deleteDownloadedVideo(context, video);
									DownloadManager.addDownloadedVideo(context, video);
									if(adapterDownloaded != null)
										AsyncUtils.onMainThread(() -> adapterDownloaded.notifyDataSetChanged());
								});
					}
					else
						showText(R.string.error_occurred, Toast.LENGTH_SHORT);
				});
	}
	
	private void showDeleteDialog(StoredVideo video)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.delete_video);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, (dialog, i) ->
        {
			File fileToDelete = new File(video.path);
			// If the file cannot be deleted, the user is offered to drop the entry anyway.
			if(fileToDelete.delete())
			{
				deleteVideo(video);
				Toast.makeText(getActivity(), R.string.video_deleted, Toast.LENGTH_SHORT).show();
			}
			else	
				showDeleteAnywayDialog(video);
        });
		builder.show();
	}
	
	private void showDeleteAnywayDialog(StoredVideo video)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.video_delete_anyway);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, (dialog, i) -> deleteVideo(video));
		builder.show();
	}
	
	private void deleteVideo(StoredVideo video)
	{
		Log.d(TAG, "Deleted " + video.id);
		// Scanning the now-missing path lets the media store drop its entry.
		MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{video.path}, null, null);
		DownloadManager.deleteDownloadedVideo(getActivity(), video);
		removeFromList(video);
		updateView();
	}
	
	/**
	 * Removes every element equal to video by StoredVideo.equals; onCompletedDownload uses it to
	 * avoid a duplicate before inserting the finished video at the top.
	 */
	private synchronized void removeFromList(StoredVideo video)
	{
		if(this.listDownloaded != null)
		{
			for(Iterator<StoredVideo> iterator = this.listDownloaded.iterator(); iterator.hasNext();)
			{
				StoredVideo vid = iterator.next();
				if(vid.equals(video))
					iterator.remove();
			}
		}
	}
	
	private void removeInvalidFiles()
	{
		boolean somethingChanged = false;
		if(this.listDownloaded != null)
		{
			for(Iterator<StoredVideo> iterator = listDownloaded.iterator(); iterator.hasNext();)
			{
				StoredVideo video = iterator.next();
				File file = new File(video.path);
				// File.length returns 0 for a missing file, so both missing and empty files are
				// dropped here.
				if(file.length() <= 0)
				{
					iterator.remove();
					DownloadManager.deleteDownloadedVideo(getActivity(), video);
					somethingChanged = true;
				}
			}
		}
		// The view is refreshed only when at least one entry was removed.
		if(somethingChanged)
			updateView();
	}
	
    private void copyListFromService()
    {
    	// Synchronizes on the service's list while copying, so the copy is not taken during a
    	// change made by code holding the same lock.
    	if(DownloadService.getInstance() != null)
    	{
    		this.listDownloading.clear();
    		List<DownloadHolder> list = DownloadService.getInstance().getDownloads();
			synchronized(list)
            {
	    		this.listDownloading.addAll(list);
            }
    	}
    }
	
	@Override
	public void onServiceStarted()
	{
		copyListFromService();
		updateView();
	}
	
	@Override
	public void onServiceDestroyed()
	{
		// With the service gone, no download is shown as in progress.
		this.listDownloading.clear();
		updateView();
	}
	
	@Override
	public void onDownloadsUpdate(float current, int index, int total)
	{
		// The progress values are not used; visible rows read their state from their own holders.
		refreshDownloadingState();
	}
	
	@Override
	public void onDownloadsFinish()
	{
		updateView();
	}
	
	@Override
	public void onAddedDownload(DownloadHolder holder)
	{
		// Newest downloads go to the top.
		this.listDownloading.add(0, holder);
		updateView();
	}
	
	@Override
	public void onCanceledDownload(DownloadHolder holder)
	{
		this.listDownloading.remove(holder);
		updateView();
	}
	
	@Override
	public void onCompletedDownload(DownloadHolder holder, StoredVideo video)
	{
		removeFromList(video);
		// The finished video goes to the top of the saved list while its holder leaves the
		// in-progress list.
		this.listDownloaded.add(0, video);
		this.listDownloading.remove(holder);
		updateView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The string resource id doubles as the item id, which onOptionsItemSelected matches.
		MenuItem item = menu.add(1, R.string.clear_invalid_files, 16, R.string.clear_invalid_files)
				.setIcon(R.drawable.ic_clear_all_black_24dp);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		Utility.setWhiteIcon(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.string.clear_invalid_files)
		{
			this.removeInvalidFiles();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
}
