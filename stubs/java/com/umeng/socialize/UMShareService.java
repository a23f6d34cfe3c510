/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no repository serves.
 * A share service with just what CustomShareBoard needs: it takes the platform, title, url and
 * image, records the share (getLastShare, for tests) and answers the listener with code 200 and
 * the platform, as the SDK does after a successful share.
 */
package com.umeng.socialize;

public class UMShareService {

	public static final int SUCCESS = 200;

	public enum Platform {
		WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
	}

	public interface ShareListener {
		void onComplete(Platform platform, int code);
	}

	public static class Share {
		public final Platform platform;
		public final String title;
		public final String url;
		public final String image;

		Share(Platform platform, String title, String url, String image) {
			this.platform = platform;
			this.title = title;
			this.url = url;
			this.image = image;
		}
	}

	private static Share lastShare;

	public void postShare(Platform platform, String title, String url, String image, ShareListener listener) {
		lastShare = new Share(platform, title, url, image);
		listener.onComplete(platform, SUCCESS);
	}

	public static Share getLastShare() {
		return lastShare;
	}
}
