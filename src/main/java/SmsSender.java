import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Utilitário para envio de SMS via JSR-120. Cada chamada é síncrona.
 */
public final class SmsSender {
	/** Sempre retorna true. */
	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Envia um SMS de forma síncrona. Falhas são engolidas. Sempre libera a
	 * MessageConnection via try/finally.
	 *
	 * @param phoneOrShortcode número ou shortcode de destino
	 * @param message          o texto a enviar
	 * @return true em caso de envio sem exceção; false caso contrário
	 */
	public static boolean sendSms(String phoneOrShortcode, String message) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + phoneOrShortcode);
			TextMessage txt = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txt.setPayloadText(message);
			conn.send(txt);
			return true;
		} catch (Exception ignored) {
			// Any failure, including a refused permission or an unexpected connection type,
			// becomes false, so callers never see an exception.
			return false;
		} finally {
			if (conn != null) {
				// A failing close is ignored so it cannot change the result already returned.
				try { conn.close(); } catch (Exception ignored) {}
			}
		}
	}
}
