package stubserver;

class AccountApi {
	static void register() {
	}
}
