/*
 * Links TextureView surface events to the activity's players. For videoViewA, becoming available
 * or changing size reapplies the video transform, and destruction releases the main player.
 * Whichever view is currently fadingView has its fading player released when its surface goes
 * away.
 */
package app.update;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class SurfaceListener implements TextureView.SurfaceTextureListener {

	public final MainActivity activity;
	public final TextureView view;
	
	public SurfaceListener(MainActivity activity, TextureView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		MainActivity activity = this.activity;
		if (this.view == activity.videoViewA) {
			activity.applyVideoTransform();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		MainActivity activity = this.activity;
		if (this.view == activity.videoViewA) {
			activity.releaseMainPlayer();
		}

		// Checked separately, so a view that is both videoViewA and fadingView triggers both
		// releases.
		if (this.view == this.activity.fadingView) {
			this.activity.releaseFadingPlayer();
		}

		// Returning true tells the TextureView that the SurfaceTexture can be released now.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		MainActivity activity = this.activity;
		if (this.view == activity.videoViewA) {
			activity.applyVideoTransform();
		}

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
