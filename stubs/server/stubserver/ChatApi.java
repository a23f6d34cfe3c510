package stubserver;

class ChatApi {
	static void register() {
	}
}
