package io.github.brimedex.sensorlogger

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** stubs/ProjectServer.java started as the README starts it, on a free port, with a folder of its own. */
class StubServer(vararg options: String) : AutoCloseable {
    val folder: File = Files.createTempDirectory("server").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java",
        "stubs/ProjectServer.java", "$port", folder.path) + options).inheritIO().start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var up = false
        repeat(300) { if (!up) up = runCatching { Socket("127.0.0.1", port).close() }.isSuccess.also { if (!it) Thread.sleep(100) } }
        check(up) { "the stand-in did not start" }
    }

    override fun close() = process.destroy()

    companion object {
        /** The one every test points the app at, unless it starts its own. */
        val shared by lazy { StubServer() }
    }
}
