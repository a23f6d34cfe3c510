package stubserver;

class PortalApi {
	static void register() {
	}
}
