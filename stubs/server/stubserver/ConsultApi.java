package stubserver;

class ConsultApi {
	static void register() {
	}
}
