/*
 * Exercises the `lyng.io.fs` module through its `Path` class against real files. Each test builds
 * files under a JUnit temporary directory and wraps a location in a script-level `Path`. It calls
 * that object's methods by name and compares the outcome with the JVM file system. Every `Path`
 * gets its own fresh `Scope` and module registration carrying the chosen `FsAccessPolicy`, while
 * all method calls go through one shared scope. Iterator results are consumed by alternating
 * `hasNext` and `next`, and the tests cover listing, globbing, chunked reads, copy/move/delete,
 * timestamps and access denials.
 */
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.io.fs.createFsModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjInstant
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjList
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyngio.fs.security.FsAccess
import net.sylerio.lyngio.fs.security.FsAccessPolicy
import okio.IOException
import org.junit.jupiter.api.io.TempDir

class FsTest {
    /**
     * JUnit injects this directory before each test, so files made by one test never show up in
     * another.
     */
    @TempDir
    lateinit var dir: java.nio.file.Path
    /**
     * This is the calling scope for every `call` below; it is separate from the scopes that `path`
     * creates for the module.
     */
    private val scope = Scope()

    /**
     * Registers the fs module with `policy` in a new `Scope`, looks up `Path` in the `lyng.io.fs`
     * module scope and constructs it from `p.toString()`, so `p` may be a JVM path or a string.
     * The policy is bound per object, which lets one test mix permissive and restricted paths.
     */
    private fun path(p: Any, policy: FsAccessPolicy = FsAccessPolicy.PermitAll): Obj = runBlocking {
        val s = Scope()
        createFsModule(s.importManager, policy)
        s.call(s.importManager.createModuleScope(Pos.builtIn, "lyng.io.fs").get("Path")!!.value, Arguments(ObjString(p.toString())))
    }

    /**
     * Blocks on the suspend `invokeInstanceMethod`, passing `args` in order as positional
     * arguments.
     */
    private fun Obj.call(name: String, vararg args: Obj) = runBlocking { invokeInstanceMethod(scope, name, Arguments(*args)) }

    /**
     * Leaves the iterator exhausted: `hasNext` has returned false, which the end-of-iteration
     * check in `readIteratorsJoinLinesAcrossChunks` relies on.
     */
    private fun Obj.drain(): List<Obj> = buildList { while (call("hasNext").toBool()) add(call("next")) }

    /**
     * Sorting the names makes the assertions independent of the order in which directory entries
     * are returned.
     */
    private fun names(list: Obj) = (list as ObjList).list.map { it.call("name").toString() }.sorted()

    @Test
    fun listAndGlob() {
        dir.resolve("a.txt").writeText("a")
        dir.resolve("b.log").writeText("b")
        dir.resolve("sub/deep").createDirectories().resolve("c.txt").writeText("c")
        val root = path(dir)
        // `list` is one level deep: `sub` appears but `deep` and `c.txt` do not.
        assertEquals(listOf("a.txt", "b.log", "sub"), names(root.call("list")))
        assertEquals(listOf("a.txt"), names(root.call("glob", ObjString("*.txt"))))
        assertEquals(listOf("c.txt"), names(root.call("glob", ObjString("**/*.txt"))))
        // `**.txt` without a slash crosses directories and also matches at the top level, giving
        // both files.
        assertEquals(listOf("a.txt", "c.txt"), names(root.call("glob", ObjString("**.txt"))))
        // `?` stands for exactly one character, so `b.log` matches.
        assertEquals(listOf("b.log"), names(root.call("glob", ObjString("?.log"))))
    }

    @Test
    fun readIteratorsJoinLinesAcrossChunks() {
        // the second line crosses the 64 KiB border of readLines' chunks; no trailing empty line
        val long = "x".repeat(70_000)
        // File size is 6 bytes for `first\n`, plus 70 001 for the long line and its newline, plus
        // 5 for `last\n`, totalling 70 012 bytes.
        dir.resolve("f.txt").writeText("first\n$long\nlast\n")
        val f = path(dir.resolve("f.txt"))
        // Line terminators are stripped, and the final `\n` produces no empty fourth entry.
        assertEquals(listOf("first", long, "last"), f.call("readLines").drain().map { it.toString() })
        // Chunks of 2 characters keep the newline inside the text: `fi`, `rs`, `t\n`.
        assertEquals(listOf("fi", "rs", "t\n"), f.call("readUtf8Chunks", ObjInt(2)).drain().take(3).map { it.toString() })
        val bytes = f.call("readChunks", ObjInt(50_000)).drain().map { (it as ObjBuffer).byteArray.size }
        // 70 012 bytes read in chunks of 50 000 give one full chunk and a remainder of 20 012.
        assertEquals(listOf(50_000, 20_012), bytes)
        // Calling `next` after the iterator is drained raises an `ExecutionError` whose error
        // object has the `IterationEnd` class. `readChunks` is called here with no size argument.
        val ended = assertFailsWith<ExecutionError> { f.call("readChunks").also { it.drain() }.call("next") }
        assertSame(ObjException.IterationEnd, ended.errorObject.objClass)
    }

    @Test
    fun mkdirsCopyMoveDelete() {
        dir.resolve("a.txt").writeText("data")
        // `mkdirs` creates the missing parent `x` as well as `y`.
        path(dir.resolve("x/y")).call("mkdirs")
        assertTrue(Files.isDirectory(dir.resolve("x/y")))
        path(dir.resolve("a.txt")).call("copy", ObjString(dir.resolve("x/y/b.txt").toString()))
        // `move` accepts a `Path` object as its target, while `copy` above takes a plain string.
        path(dir.resolve("x/y/b.txt")).call("move", path(dir.resolve("c.txt")))
        assertEquals("data", dir.resolve("c.txt").readText())
        assertFalse(dir.resolve("x/y/b.txt").exists())
        path(dir.resolve("c.txt")).call("delete")
        assertFalse(dir.resolve("c.txt").exists())
        assertEquals("data", dir.resolve("a.txt").readText())
    }

    @Test
    fun timestamps() {
        dir.resolve("a.txt").writeText("a")
        val millis = Files.getLastModifiedTime(dir.resolve("a.txt")).toMillis()
        val f = path(dir.resolve("a.txt"))
        // `modifiedAtMillis` and `modifiedAt` must both agree with the JVM's last-modified time.
        assertEquals(millis, (f.call("modifiedAtMillis") as ObjInt).value)
        assertEquals(millis, (f.call("modifiedAt") as ObjInstant).instant.toEpochMilliseconds())
        val created = f.call("createdAtMillis")
        // The creation-time comparison runs only when `createdAtMillis` yields an `ObjInt`; any
        // other result skips it.
        if (created is ObjInt) assertEquals(created.value, (f.call("createdAt") as ObjInstant).instant.toEpochMilliseconds())
    }

    @Test
    fun deniedAccessIsIllegalOperationWithTheReason() {
        dir.resolve("a.txt").writeText("a")
        // The policy returns a reason string to deny and null to allow. This one refuses only
        // `WRITE` access.
        val readOnly = FsAccessPolicy { access, _ -> if (access == FsAccess.WRITE) "read-only tree" else null }
        // `delete` counts as a write. The denial surfaces as an `ExecutionError` of class
        // `IllegalOperation`, whose message is the policy's reason.
        val e = assertFailsWith<ExecutionError> { path(dir.resolve("a.txt"), readOnly).call("delete") }
        assertSame(ObjException.IllegalOperation, e.errorObject.objClass)
        assertEquals("read-only tree", e.message)
        assertTrue(dir.resolve("a.txt").exists())
        // Reads are still allowed under the read-only policy.
        assertEquals(listOf("a.txt"), names(path(dir, readOnly).call("list")))
        dir.resolve("secret").createDirectories().resolve("s.txt").writeText("s")
        // Denies every path with a `secret` segment. `glob("**")` then omits the directory and its
        // file instead of failing.
        val noSecret = FsAccessPolicy { _, p -> if ("secret" in p.segments) "private" else null }
        assertEquals(listOf("a.txt"), names(path(dir, noSecret).call("glob", ObjString("**"))))
    }

    @Test
    fun moveAndCopyOntoAnExistingTarget() {
        dir.resolve("a.txt").writeText("a")
        dir.resolve("b.txt").writeText("b")
        val a = path(dir.resolve("a.txt"))
        // Without an overwrite flag, both `copy` and `move` throw the JVM
        // `FileAlreadyExistsException` directly, not an `ExecutionError`, and `b.txt` keeps its
        // content.
        assertFailsWith<FileAlreadyExistsException> { a.call("copy", ObjString(dir.resolve("b.txt").toString())) }
        assertFailsWith<FileAlreadyExistsException> { a.call("move", ObjString(dir.resolve("b.txt").toString())) }
        assertEquals("b", dir.resolve("b.txt").readText())
        // Passing `true` as the second argument lets `copy` replace the existing target.
        a.call("copy", ObjString(dir.resolve("b.txt").toString()), ObjBool(true))
        assertEquals("a", dir.resolve("b.txt").readText())
        dir.resolve("b.txt").writeText("b")
        a.call("move", ObjString(dir.resolve("b.txt").toString()), ObjBool(true))
        assertEquals("a", dir.resolve("b.txt").readText())
        // A replacing `move` still removes its source.
        assertFalse(dir.resolve("a.txt").exists())
    }

    @Test
    fun deleteOfANonEmptyFolder() {
        dir.resolve("d/e").createDirectories().resolve("f.txt").writeText("f")
        val d = path(dir.resolve("d"))
        // A plain `delete` of a non-empty folder throws an okio `IOException` and leaves the tree
        // intact.
        assertFailsWith<IOException> { d.call("delete") }
        assertTrue(dir.resolve("d/e/f.txt").exists())
        // With both flags set to `true`, `delete` removes `d` together with the nested `e/f.txt`.
        d.call("delete", ObjBool(true), ObjBool(true))
        assertFalse(dir.resolve("d").exists())
    }
}
