package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

internal val ObjLyngHttpServerCompanionTypeClosure1x2x10: suspend ScopeFacade.() -> Obj = {
    val self = thisAs<ObjLyngHttpServer>()
    self.registerTemplateAny(this)
}
