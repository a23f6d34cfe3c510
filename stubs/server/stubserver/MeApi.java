package stubserver;

class MeApi {
	static void register() {
	}
}
