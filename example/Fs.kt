/*
 * Exercises the Lyng file-system module on a directory: Path objects are made by calling the Path
 * class through the scope, and their members are called by name through a local helper bound to
 * that scope. After listing and globbing, the first match is copied, the copy is moved and the
 * moved file deleted, so the files end as they started and a nested folder is then created.
 */
package net.sylerio.example

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.io.fs.createFsModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjList
import net.sylerio.lyng.obj.ObjString

/** Lists DIR, globs PATTERN in it, reads each match, then copies, moves and deletes one and makes a folder. */
internal suspend fun fs(args: List<String>) {
    val dir = args.firstOrNull() ?: throw IllegalArgumentException("fs needs DIR")
    val scope = Scope()
    createFsModule(scope.importManager)
    val pathClass = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.fs").get("Path")!!.value
    val root = scope.call(pathClass, Arguments(ObjString(dir)))
    // Shadows the shared Obj.call so the calls below need no scope argument.
    suspend fun Obj.call(name: String, vararg args: Obj) = call(scope, name, *args)

    println("list: ${root.call("list")}")
    // With no PATTERN the glob falls back to *.
    val matches = (root.call("glob", ObjString(args.getOrElse(1) { "*" })) as ObjList).list
    println("glob: $matches")
    for (match in matches) {
        println("${match.call("name")} modifiedAt=${match.call("modifiedAt")}")
        println("  lines: ${match.call("readLines").drain(scope)}")
    }
    val first = matches.firstOrNull() ?: return println("no match to copy")
    val copy = "$first.copy"
    println("copy to $copy: ${first.call("copy", ObjString(copy))}")
    val moved = scope.call(pathClass, Arguments(ObjString("$first.moved")))
    println("move to $moved: ${scope.call(pathClass, Arguments(ObjString(copy))).call("move", moved)}")
    println("delete $moved: ${moved.call("delete")}")
    val sub = scope.call(pathClass, Arguments(ObjString("$dir/example-sub/inner")))
    println("mkdirs $sub: ${sub.call("mkdirs")}; now: ${root.call("list")}")
}
