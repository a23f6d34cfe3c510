package stubserver;

class SchoolApi {
	static void register() {
	}
}
