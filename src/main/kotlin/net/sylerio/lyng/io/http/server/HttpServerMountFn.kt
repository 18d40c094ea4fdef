/*
 * Mounts the Router given as first argument into the receiver HttpServer.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

internal val HttpServerMountFn: suspend ScopeFacade.() -> Obj = {
    val self = thisAs<ObjLyngHttpServer>()
    self.mount(this)
}
