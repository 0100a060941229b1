// Launcher of the MQTT broker (Debian's mosquitto on tcp://127.0.0.1:1883) for tests and the start command, and a publisher for tests.
package com.fenvirel.app.taxi340.stubs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BrokerMqtt {

	public static final String HOST = "127.0.0.1";
	public static final int PUERTO = 1883;
	public static final String URL = "tcp://" + HOST + ":" + PUERTO;

	/**
	 * Starts mosquitto as a child process (listening on the loopback only, as mosquitto 2 does
	 * without a configuration file) unless something already answers on the port, then waits up
	 * to 10 s for it. The process ends with the JVM.
	 */
	public static synchronized void start() throws IOException, InterruptedException {
		if (escuchando()) {
			return;
		}
		final Process mosquitto = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(PUERTO))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Runtime.getRuntime().addShutdownHook(new Thread(mosquitto::destroy));
		for (int i = 0; i < 100 && !escuchando(); i++) {
			if (!mosquitto.isAlive()) {
				throw new IOException("mosquitto terminó con código " + mosquitto.exitValue());
			}
			Thread.sleep(100);
		}
		if (!escuchando()) {
			throw new IOException("mosquitto no responde en " + URL);
		}
	}

	/**
	 * Publishes a message (QoS 1, not retained) as the company's server would.
	 */
	public static void publicar(String topico, String mensaje) throws MqttException {
		final MqttClient cliente = new MqttClient(URL, MqttClient.generateClientId(), new MemoryPersistence());
		cliente.connect();
		cliente.publish(topico, mensaje.getBytes(StandardCharsets.UTF_8), 1, false);
		cliente.disconnect();
		cliente.close();
	}

	private static boolean escuchando() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(HOST, PUERTO), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
