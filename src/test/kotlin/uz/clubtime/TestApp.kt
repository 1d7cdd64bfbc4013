package uz.clubtime

import java.nio.file.Files
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import uz.clubtime.data.local.AppDatabase
import uz.clubtime.di.appModule
import uz.clubtime.stubs.StubServer

/** Starts the app's Koin for a test: temp home, in-memory database, the stand-in backend on a free loopback port. */
object TestApp {
    val stub: StubServer by lazy { StubServer(0).also { it.start() } }

    fun start(): Koin {
        if (GlobalContext.getOrNull() != null) stopKoin()
        System.setProperty("clubtime.home", Files.createTempDirectory("clubtime").toString())
        System.setProperty("clubtime.api", "http://127.0.0.1:${stub.port}")
        return startKoin {
            allowOverride(true)
            modules(appModule, module { single { AppDatabase.inMemory() } })
        }.koin
    }
}
