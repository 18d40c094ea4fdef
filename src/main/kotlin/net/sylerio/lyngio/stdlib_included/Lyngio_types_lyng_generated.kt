/*
 * Holds the Lyng source text of each lyngio module as a top-level Kotlin String, one val per Lyng
 * package, and each val's text opens with its own package line. Every string is a raw
 * triple-quoted literal passed through trimIndent(), which drops the blank first and last lines
 * and removes the four-space indent shared by the non-blank lines. Some packages import others:
 * http and http.server import http.types, http.server also imports ws.types and html, net imports
 * net.types, ws imports ws.types, and both database providers import db. Any Lyng text that names
 * an imported package's types depends on that package's string.
 */
package net.sylerio.lyngio.stdlib_included

// Lyng declaration sources of the lyngio modules, one string per module.

val consoleLyng: String = """
    package lyng.io.console

    /* Console event kinds used by `ConsoleEvent.type`. */
    enum ConsoleEventType {
        UNKNOWN,
        RESIZE,
        KEY_DOWN,
        KEY_UP
    }

    /* Normalized key codes used by `ConsoleKeyEvent.code`. */
    enum ConsoleKeyCode {
        UNKNOWN,
        CHARACTER,
        ARROW_UP,
        ARROW_DOWN,
        ARROW_LEFT,
        ARROW_RIGHT,
        HOME,
        END,
        INSERT,
        DELETE,
        PAGE_UP,
        PAGE_DOWN,
        ESCAPE,
        ENTER,
        TAB,
        BACKSPACE,
        SPACE
    }

    /* Detected ANSI terminal capability level. */
    enum ConsoleAnsiLevel {
        NONE,
        BASIC16,
        ANSI256,
        TRUECOLOR
    }

    /* Base class for console events. */
    extern class ConsoleEvent {
        /* Event kind for stable matching/switching. */
        val type: ConsoleEventType
    }

    /* Terminal resize event. */
    extern class ConsoleResizeEvent : ConsoleEvent {
        /* Current terminal width in character cells. */
        val columns: Int
        /* Current terminal height in character cells. */
        val rows: Int
    }

    /* Keyboard event. */
    extern class ConsoleKeyEvent : ConsoleEvent {
        /*
            Logical key name normalized for app-level handling, for example:
            "a", "A", "ArrowLeft", "Escape", "Enter".
        */
        val key: String
        /* Normalized key code enum for robust matching independent of backend specifics. */
        val code: ConsoleKeyCode
        /*
            Optional backend-specific raw identifier (if available).
            Not guaranteed to be present or stable across platforms.
        */
        val codeName: String?
        /* True when Ctrl was pressed during the key event. */
        val ctrl: Bool
        /* True when Alt/Option was pressed during the key event. */
        val alt: Bool
        /* True when Shift was pressed during the key event. */
        val shift: Bool
        /* True when Meta/Super/Command was pressed during the key event. */
        val meta: Bool
    }

    /* Pull iterator over console events. */
    extern class ConsoleEventIterator : Iterator<ConsoleEvent> {
        /* Whether another event is currently available from the stream. */
        override fun hasNext(): Bool
        /* Returns next event or throws iteration-finished when exhausted/cancelled. */
        override fun next(): ConsoleEvent
        /* Stops this iterator. The underlying console service remains managed by runtime. */
        override fun cancelIteration(): void
    }

    /* Endless iterable console event stream. */
    extern class ConsoleEventStream : Iterable<ConsoleEvent> {
        /* Creates a fresh event iterator bound to the current console input stream. */
        override fun iterator(): ConsoleEventIterator
    }

    /* Terminal geometry in character cells. */
    extern class ConsoleGeometry {
        val columns: Int
        val rows: Int
    }

    /* Snapshot of console support/capabilities. */
    extern class ConsoleDetails {
        /* True when current runtime has console control implementation. */
        val supported: Bool
        /* True when output/input are attached to an interactive terminal. */
        val isTty: Bool
        /* Detected terminal color capability level. */
        val ansiLevel: ConsoleAnsiLevel
        /* Current terminal size if available, otherwise null. */
        val geometry: ConsoleGeometry?
    }

    /* Console API singleton object. */
    extern object Console {
        /* Returns true when console control API is implemented in this runtime. */
        fun isSupported(): Bool
        /* Returns true when process is attached to interactive TTY. */
        fun isTty(): Bool
        /* Returns detected color capability level. */
        fun ansiLevel(): ConsoleAnsiLevel
        /* Returns current terminal geometry, or null when unavailable. */
        fun geometry(): ConsoleGeometry?
        /* Returns combined capability snapshot in one call. */
        fun details(): ConsoleDetails

        /* Writes raw text to console output buffer (no implicit newline). */
        fun write(text: String): void
        /* Flushes pending console output. Call after batched writes. */
        fun flush(): void

        /* Moves cursor to home position (row 1, column 1). */
        fun home(): void
        /* Clears visible screen buffer. Cursor position is backend-dependent after clear. */
        fun clear(): void
        /* Moves cursor to 1-based row/column. Values outside viewport are backend-defined. */
        fun moveTo(row: Int, column: Int): void
        /* Clears current line content. Cursor stays on the same line. */
        fun clearLine(): void

        /* Switches terminal into alternate screen buffer (useful for TUIs). */
        fun enterAltScreen(): void
        /* Returns from alternate screen buffer to the normal terminal screen. */
        fun leaveAltScreen(): void
        /* Shows or hides the cursor. Prefer restoring visibility in finally blocks. */
        fun setCursorVisible(visible: Bool): void

        /*
            Returns endless event stream (resize + key events).
            Typical usage is consuming in a launched loop.
        */
        fun events(): ConsoleEventStream

        /*
            Enables/disables raw keyboard mode.
            Returns true when state was actually changed.
        */
        fun setRawMode(enabled: Bool): Bool
    }

""".trimIndent()

val dbLyng: String = """
    package lyng.io.db
    
    /*
        Portable value categories exposed by the Lyng SQL layer and used in
        `SqlColumn`.
    */
    enum SqlType {
        Binary, String, Int, Double, Decimal,
        Bool, Instant, Date, DateTime
    }
    
    extern class SqlColumn {
        val name: String
        val sqlType: SqlType
        val nullable: Bool
        /*
            Original database type name as reported by the backend, such as
            VARCHAR, TEXT, INT8, TIMESTAMPTZ, or BYTEA.
        */
        val nativeType: String
    }
    
    /*
        Adapter interface for custom DB field projection.
    
        Use it with `@DbDecodeWith(adapter)` on class constructor parameters or
        class-body fields/properties participating in `decodeAs<T>()` projection,
        and with `@DbSerializeWith(adapter)` on fields participating in SQL object
        expansion macros such as `@vals(?1)` and `@set(?1)`.
    
        `targetType` is the requested Lyng target type represented as a runtime
        type object, such as a class or a type expression.
    
        Default methods throw `NotImplementedException`.
    */
    interface DbFieldAdapter {
        /*
            Decode one raw database field value into a Lyng value suitable for the
            requested target type.
        */
        fun decode(rawValue: Object?, column: SqlColumn, row: SqlRow, targetType: Object): Object? =
            throw NotImplementedException("DB field adapter decode is not implemented")
    
        /*
            Encode one Lyng value into a database field representation.
    
            The result must be a direct DB-bindable value:
            null, Bool, Int, Double/Real, Decimal, String, Buffer, Date, DateTime,
            or Instant.
        */
        fun encode(value: Object?, targetType: Object): Object? =
            throw NotImplementedException("DB field adapter encode is not implemented")
    }
    
    extern class SqlRow {
        /* Number of columns in the row */
        val size: Int
        val values: List<Object?>
    
        /*
            Return the already converted Lyng value for a column addressed by
            index or output column label. SQL NULL is returned as null.
    
            Name lookup uses result-column labels. If several columns share the same
            label, name-based access is ambiguous and should fail. Missing column
            names and invalid indexes should also fail.
        */
        override fun getAt(indexOrName: String | Int): Object?
    
        /*
            Decode this row into a typed Lyng value.
    
            For object/class targets, constructor parameters are matched by column
            label first and then remaining matching serializable mutable fields are
            assigned.
    
            If a constructor parameter or class-body field/property has
            `@DbDecodeWith(adapter)`, the adapter is applied first and its result
            must match the target member type.
    
            For single-column rows, the column value may also be decoded directly to
            the requested target type.
        */
        fun decodeAs<T>(): T
    }
    
    /*
        A result set is valid only while its owning transaction is active.
    
        Implementations may stream rows or buffer them internally, but:
        - rows must be exposed through normal iteration
        - iteration to the end or canceled iteration should close the underlying
          resources automatically
        - using the result set after its transaction ends is invalid
        - rows obtained from the result set stay usable after the owning
          transaction ends once they have been materialized
    
        Calling `toList()` while the transaction is active is the normal way to
        detach rows for use after the transaction block returns.
    */
    extern class ResultSet : Iterable<SqlRow> {
        /*
            Column metadata for the result rows, in positional order.
        */
        val columns: List<SqlColumn>
    
        /*
            Number of rows if the implementation can determine it. Implementations
            may need to consume or buffer the whole result in order to answer, but
            this must not change visible later iteration behavior.
        */
        fun size(): Int
    
        /*
            Fast emptiness check when the implementation can provide it without
            consuming the result. Implementations may still peek or buffer
            internally, but this must not change visible later iteration behavior.
        */
        override fun isEmpty(): Bool
    
        /*
            Return a transaction-scoped iterable view that decodes each row with
            `SqlRow.decodeAs<T>()`.
    
            The returned iterable itself must not be used after the owning
            transaction ends. Materialized decoded objects may outlive the
            transaction.
        */
        fun decodeAs<T>(): Iterable<T>
    }
    
    extern class ExecutionResult {
        val affectedRowsCount: Int
    
        /*
            Return implementation-supported auto-generated values produced by
            `execute`. This is intentionally stricter than arbitrary SQL result
            sets: statements such as INSERT/UPDATE/DELETE ... RETURNING should be
            executed with `select`, not exposed here.
    
            The returned result set has the same transaction-scoped lifetime as any
            other result set.
    
            If the statement produced no generated values, the returned result set
            is empty. Call `toList()` if generated-key rows must outlive the
            transaction.
        */
        fun getGeneratedKeys(): ResultSet
    }
    
    extern class DatabaseException: Exception
    extern class SqlExecutionException: DatabaseException
    extern class SqlConstraintException: SqlExecutionException
    extern class SqlUsageException: DatabaseException
    
    /*
        Special exception to be thrown from `SqlTransaction.transaction` when an
        intentional rollback is requested without treating it as a backend failure.
    
        It causes rollback and is propagated to the caller, but should not be
        treated as a backend/driver failure.
    
        If rollback itself fails, that rollback failure becomes the primary backend
        error instead.
    */
    extern class RollbackException: Exception
    
    /*
        Transaction represents a database transaction.
    
        Important: a transaction has no explicit commit; instead it commits when
        leaving the transaction block normally.
    
        If the transaction block throws any exception not caught inside the calling
        code, it will be rolled back.
    */
    extern class SqlTransaction {
        /*
            Execute a SQL statement that returns rows. This includes plain SELECT
            queries and database-specific DML statements with row-returning clauses
            such as RETURNING or OUTPUT.
    
            Portable SQL uses positional `?` placeholders only.
    
            Portable bindable values are:
            - null
            - Bool
            - Int, Double, Decimal
            - String
            - Buffer
            - Date, DateTime, Instant
    
            Unsupported parameter values should fail with `SqlUsageException`.
    
            SQL object expansion macros are also supported:
    
            - `@cols(?1)` expands one object argument to a comma-separated column list
            - `@vals(?1)` expands the same object to matching `?` placeholders and
              generated bind values
            - `@set(?1)` expands to `col = ?` pairs and generated bind values
            - each macro also accepts an optional `except:` filter, for example
              `@set(?1 except: "id", "updatedAt")`
    
            When a clause uses `@cols`, `@vals`, or `@set`, any non-expanded scalar
            parameters in the same clause must use explicit indexed placeholders such
            as `?2`, `?3`, and so on.
    
            Projection is declaration-driven:
    
            - `@Transient` fields are excluded
            - `@DbExcept` fields are excluded
            - `except:` excludes additional fields for that specific macro use
            - `@DbJson` fields are encoded as JSON text
            - `@DbLynon` fields are encoded as Lynon binary
            - `@DbSerializeWith(adapter)` fields are encoded through the adapter
            - unannotated non-primitive fields fail with `SqlUsageException`
        */
        fun select(clause: String, params...): ResultSet
    
        /*
            Execute a SQL statement for side effects. Use `select` for any statement
            whose primary result is a row set.
    
            Parameters follow the same binding rules as `select`.
        */
        fun execute(clause: String, params...): ExecutionResult
    
        /*
            Create a nested transaction with real nested semantics, typically using
            database savepoints.
    
            If the backend cannot provide real nested transaction semantics, this
            call should fail with `SqlUsageException` rather than flattening into
            the outer transaction.
    
            Failure inside the nested transaction rolls back only the nested scope;
            the outer transaction remains active unless the exception is allowed to
            propagate further.
        */
        fun transaction<T>(block: (SqlTransaction) -> T): T
    }
    
    extern class Database {
        /*
            Open a transaction. Any pooling, physical connection lifecycle, and
            implementation-specific configuration are owned by the database
            implementation and hidden from the user.
    
            The transaction commits when the block finishes normally,
            and rolls back if the block exits with an uncaught exception.
    
            Failure precedence is:
            - user exception + successful rollback -> original exception escapes
            - user exception + rollback failure -> original exception stays primary
            - RollbackException + rollback failure -> rollback failure is primary
            - commit failure after normal completion -> commit failure is primary
        */
        fun transaction<T>(block: (SqlTransaction) -> T): T
    }
    
    /*
        Register a database provider for a URL scheme.
    
        Provider modules should call this during module initialization when first
        imported. Scheme matching is case-insensitive and normalized to lowercase.
    
        Registering the same scheme more than once should fail.
    */
    extern fun registerDatabaseProvider(
        scheme: String,
        opener: (String, Map<String, Object?>) -> Database
    )
    
    /*
        The mandatory generic entry point for all providers. It opens a database
        handle from a provider-specific connection URL plus extra parameters.
    
        Providers may expose additional typed constructors such as `openSqlite(...)`
        or `openPostgres(...)`, but `openDatabase(...)` should remain available for
        configuration-driven usage.
    
        It should throw IllegalArgumentException for malformed connection URLs or
        invalid extra parameter shapes detected before opening the backend.
        Runtime opening failures such as authentication, connectivity, or provider
        initialization errors should be reported as DatabaseException.
    
        The matching provider must already be registered, normally because its
        module was imported and executed. Unknown schemes or missing providers
        should fail with DatabaseException.
    */
    extern fun openDatabase(connectionUrl: String, extraParams: Map<String, Object?>): Database

""".trimIndent()

val db_jdbcLyng: String = """
    package lyng.io.db.jdbc
    
    import lyng.io.db
    
    /*
        Generic JDBC provider for `lyng.io.db` on the JVM target.
    
        Importing this module registers:
        - `jdbc:` for raw JDBC URLs such as `jdbc:h2:mem:test`
        - `h2:` as a shorthand alias for `jdbc:h2:...`
        - `postgres:` / `postgresql:` as shorthand aliases for `jdbc:postgresql:...`
    
        The JVM artifact bundles and explicitly loads the SQLite, H2, and
        PostgreSQL JDBC drivers, so `openJdbc(...)`, `openH2(...)`, and
        `openPostgres(...)` work under the standard `jlyng` launcher without extra
        classpath setup.
    
        Supported `openDatabase(..., extraParams)` keys for JDBC:
        - `driverClass: String`
        - `user: String`
        - `password: String`
        - `properties: Map<String, Object?>`
    
        The optional `properties` map is converted to JDBC connection properties by
        stringifying each non-null value.
    */
    extern fun openJdbc(
        connectionUrl: String,
        user: String? = null,
        password: String? = null,
        driverClass: String? = null,
        properties: Map<String, Object?>? = null
    ): Database
    
    /*
        Open an H2 database. `connectionUrl` may be a full JDBC URL such as
        `jdbc:h2:mem:test`, or the shorter H2-specific tail such as
        `mem:test;DB_CLOSE_DELAY=-1`.
    */
    extern fun openH2(
        connectionUrl: String,
        user: String? = null,
        password: String? = null,
        properties: Map<String, Object?>? = null
    ): Database
    
    /*
        Open a PostgreSQL database. `connectionUrl` may be a full JDBC URL such as
        `jdbc:postgresql://localhost/app`, or the shorter provider tail such as
        `//localhost/app`.
    */
    extern fun openPostgres(
        connectionUrl: String,
        user: String? = null,
        password: String? = null,
        properties: Map<String, Object?>? = null
    ): Database

""".trimIndent()

/**
 * Declares one SQLite entry point whose defaults mirror the extraParams keys listed in its doc
 * comment. By default it is writable, creates a missing file, enables foreign keys and waits up to
 * 5000 milliseconds, that is 5 seconds, on a busy database. Passing createIfMissing = false with a
 * path to a missing file is the documented case that surfaces as DatabaseException. A malformed
 * URL or bad config value surfaces as IllegalArgumentException instead. The listed write formats
 * mean that a Bool true is stored as 1, and that a Date is stored as YYYY-MM-DD text.
 */
val db_sqliteLyng: String = """
    package lyng.io.db.sqlite
    
    import lyng.io.db
    
    /*
        SQLite provider for `lyng.io.db`.
    
        Importing this module registers the `sqlite:` URL scheme for
        `openDatabase(...)`.
    
        Accepted generic URL forms:
        - `sqlite::memory:`
        - `sqlite:relative/path.db`
        - `sqlite:/absolute/path.db`
    
        Provider-specific `openDatabase(..., extraParams)` options:
        - `readOnly: Bool`
        - `createIfMissing: Bool`
        - `foreignKeys: Bool`
        - `busyTimeoutMillis: Int`
    
        Open-time URL/config validation failures should surface as
        `IllegalArgumentException`.
        Runtime SQLite open failures such as opening a missing file with
        `createIfMissing = false` should surface as `DatabaseException`.
    
        SQLite provider defaults:
        - `Bool` is written as `0` / `1`
        - `Decimal` is written as canonical text
        - `Date` is written as `YYYY-MM-DD`
        - `DateTime` is written as an ISO local timestamp without timezone
        - `Instant` is written as an ISO UTC timestamp with explicit timezone marker
    */
    extern fun openSqlite(
        path: String,
        readOnly: Bool = false,
        createIfMissing: Bool = true,
        foreignKeys: Bool = true,
        busyTimeoutMillis: Int = 5000
    ): Database

""".trimIndent()

/**
 * Unlike the other modules, this one contains full Lyng code: an HTML string builder whose output
 * is a single String. escapeHtml replaces & first, and the order matters: if < were replaced
 * first, its &lt; would become &amp;lt;. Tracing "a<b & c": the & pass gives "a<b &amp; c", and
 * the < pass gives "a&lt;b &amp; c". escapeHtmlAttr additionally turns both quote kinds into
 * entities, so attr("id", "x\"y") appends  id="x&quot;y". Each child tag is rendered once its
 * block returns, and its markup is frozen into the parent's inner string. A void tag renders with
 * no closing tag and ignores inner.
 */
val htmlLyng: String = """
    package lyng.io.html
    
    import lyng.stdlib
    
    fun escapeHtml(text: String): String {
        val amp: String = text.replace("&", "&amp;")
        val lt: String = amp.replace("<", "&lt;")
        lt.replace(">", "&gt;")
    }
    
    fun escapeHtmlAttr(text: String): String {
        val escaped: String = escapeHtml(text)
        val quoted: String = escaped.replace("\"", "&quot;")
        quoted.replace("'", "&#39;")
    }
    
    class HtmlTag(name: String, isVoid: Bool = false) {
        val name = name
        val isVoid = isVoid
        var attributes = ""
        var inner = ""
    
        fun attr(name: String, value: Object): HtmlTag {
            attributes += " " + name + "=\"" + escapeHtmlAttr(value.toString()) + "\""
            this
        }
    
        fun flag(name: String): HtmlTag {
            attributes += " " + name
            this
        }
    
        fun id(value: String): HtmlTag = attr("id", value)
    
        fun classes(value: String): HtmlTag = attr("class", value)
    
        fun addText(text: String): void {
            inner += escapeHtml(text)
        }
    
        fun raw(html: String): void {
            inner += html
        }
    
        fun child(tagName: String, block: HtmlTag.()->void): void {
            val child = HtmlTag(tagName)
            with(child) { block(this) }
            inner += child.render()
        }
    
        fun voidChild(tagName: String, block: HtmlTag.()->void): void {
            val child = HtmlTag(tagName, true)
            with(child) { block(this) }
            inner += child.render()
        }
    
        fun tag(name: String, block: HtmlTag.()->void): void { child(name, block) }
    
        fun voidTag(name: String, block: HtmlTag.()->void): void { voidChild(name, block) }
    
        fun render(): String {
            if (isVoid) "<" + name + attributes + ">"
            else "<" + name + attributes + ">" + inner + "</" + name + ">"
        }
    
        fun head(block: HtmlTag.()->void): void { child("head", block) }
        fun body(block: HtmlTag.()->void): void { child("body", block) }
        fun title(block: HtmlTag.()->void): void { child("title", block) }
        fun main(block: HtmlTag.()->void): void { child("main", block) }
        fun section(block: HtmlTag.()->void): void { child("section", block) }
        fun article(block: HtmlTag.()->void): void { child("article", block) }
        fun header(block: HtmlTag.()->void): void { child("header", block) }
        fun footer(block: HtmlTag.()->void): void { child("footer", block) }
        fun nav(block: HtmlTag.()->void): void { child("nav", block) }
        fun div(block: HtmlTag.()->void): void { child("div", block) }
        fun span(block: HtmlTag.()->void): void { child("span", block) }
        fun p(block: HtmlTag.()->void): void { child("p", block) }
        fun a(href: String, block: HtmlTag.()->void): void {
            child("a") {
                attr("href", href)
                block(this)
            }
        }
        fun ul(block: HtmlTag.()->void): void { child("ul", block) }
        fun ol(block: HtmlTag.()->void): void { child("ol", block) }
        fun li(block: HtmlTag.()->void): void { child("li", block) }
        fun h1(block: HtmlTag.()->void): void { child("h1", block) }
        fun h2(block: HtmlTag.()->void): void { child("h2", block) }
        fun h3(block: HtmlTag.()->void): void { child("h3", block) }
        fun h4(block: HtmlTag.()->void): void { child("h4", block) }
        fun h5(block: HtmlTag.()->void): void { child("h5", block) }
        fun h6(block: HtmlTag.()->void): void { child("h6", block) }
        fun strong(block: HtmlTag.()->void): void { child("strong", block) }
        fun em(block: HtmlTag.()->void): void { child("em", block) }
        fun code(block: HtmlTag.()->void): void { child("code", block) }
        fun pre(block: HtmlTag.()->void): void { child("pre", block) }
        fun script(block: HtmlTag.()->void): void { child("script", block) }
        fun style(block: HtmlTag.()->void): void { child("style", block) }
    
        fun meta(block: HtmlTag.()->void): void { voidChild("meta", block) }
        fun link(block: HtmlTag.()->void): void { voidChild("link", block) }
        fun img(block: HtmlTag.()->void): void { voidChild("img", block) }
        fun br(block: HtmlTag.()->void): void { voidChild("br", block) }
        fun input(block: HtmlTag.()->void): void { voidChild("input", block) }
    
        fun metaCharset(charset: String = "utf-8"): void {
            meta { attr("charset", charset) }
        }
    
        fun stylesheet(href: String): void {
            link {
                attr("rel", "stylesheet")
                attr("href", href)
            }
        }
    
        fun img(src: String, alt: String = ""): void {
            voidChild("img") {
                attr("src", src)
                if (alt != "") attr("alt", alt)
            }
        }
    
        fun input(type: String, name: String = "", value: String = ""): void {
            voidChild("input") {
                attr("type", type)
                if (name != "") attr("name", name)
                if (value != "") attr("value", value)
            }
        }
    }
    
    context(HtmlTag)
    fun String.unaryPlus(): void {
        this@HtmlTag.addText(this)
    }
    
    fun html(block: HtmlTag.()->void): String {
        val root = HtmlTag("html")
        with(root) { block(this) }
        "<!doctype html>" + root.render()
    }

""".trimIndent()

/**
 * Declares the HTTP client against the HttpHeaders type, which is why it imports
 * lyng.io.http.types. A request carries both bodyText and bodyBytes as nullable fields, and the
 * declarations alone do not say which one wins if both are set. The get, post and postBytes
 * helpers accept headers as trailing varargs, either as MapEntry values or as 2-item lists. For
 * example, Http.get(url, "Accept" => "text/plain") and Http.get(url, ["Accept", "text/plain"])
 * both pass a single header. post sends an empty body with no content type when only url is given.
 * HttpResponse caches text() and bytes() after their first call.
 */
val httpLyng: String = """
    package lyng.io.http
    
    import lyng.io.http.types
    
    /* Mutable request descriptor for programmatic HTTP calls. */
    extern class HttpRequest {
        /* Request method, e.g. GET, POST, PUT, DELETE. */
        var method: String
        /* Absolute URL including scheme. */
        var url: String
        /* Simple request headers map. */
        var headers: Map<String, String>
        /* Optional UTF-8 request body. */
        var bodyText: String?
        /* Optional binary request body. */
        var bodyBytes: Buffer?
        /* Optional total request timeout in milliseconds. */
        var timeoutMillis: Int?
    }
    
    /* HTTP response snapshot with cached body accessors. */
    extern class HttpResponse {
        /* Numeric status code, e.g. 200, 404, 500. */
        val status: Int
        /* Human-readable status text when available. */
        val statusText: String
        /* Response headers. */
        val headers: HttpHeaders
        /* Decode response body as text. Cached after first call. */
        fun text(): String
        /* Return response body as bytes. Cached after first call. */
        fun bytes(): Buffer
    }
    
    /* HTTP/HTTPS client singleton. */
    extern object Http {
        /* True when HTTP client support is available on this runtime. */
        fun isSupported(): Bool
    
        /* Execute a request described by `HttpRequest`. */
        fun request(req: HttpRequest): HttpResponse
    
        /*
            Convenience GET request.
            `headers...` accepts `MapEntry` values such as `"Accept" => "text/plain"`
            and 2-item lists such as `["Accept", "text/plain"]`.
        */
        fun get(url: String, headers...): HttpResponse
    
        /*
            Convenience POST request with UTF-8 body text.
            `headers...` follows the same rules as `get`.
        */
        fun post(url: String, bodyText: String = "", contentType: String? = null, headers...): HttpResponse
    
        /*
            Convenience POST request with binary body.
            `headers...` follows the same rules as `get`.
        */
        fun postBytes(url: String, body: Buffer, contentType: String? = null, headers...): HttpResponse
    }

""".trimIndent()

/**
 * Declares the HTTP and WebSocket server. It imports ws.types for WsMessage, html for the HtmlTag
 * builder used by respondHtml, and http.types for HttpHeaders. Router and HttpServer declare the
 * same fourteen routing methods, and each returns its own receiver type so calls can be chained.
 * HttpServer adds only listen, which takes a required port and defaults to host null and backlog
 * 128. The *Path variants take a path template, while the others accept a String or Regex.
 * Parameter order differs between responders, so named arguments help: respondJson takes body
 * before status, and respondHtml names its status parameter code.
 */
val http_serverLyng: String = """
    package lyng.io.http.server
    
    import lyng.io.http.types
    import lyng.serialization
    import lyng.io.ws.types
    import lyng.io.html
    
    /* Immutable parsed incoming server request. */
    extern class ServerRequest {
        val method: String
        val target: String
        val path: String
        val pathParts: List<String>
        val queryString: String?
        val query: Map<String, String>
        val headers: HttpHeaders
        val body: Buffer
        fun text(): String
        fun isWebSocketUpgrade(): Bool
    }
    
    /* Active server-side WebSocket session. */
    extern class ServerWebSocket {
        fun isOpen(): Bool
        fun sendText(text: String): void
        fun sendBytes(data: Buffer): void
        fun receive(): WsMessage?
        fun close(code: Int = 1000, reason: String = ""): void
    }
    
    /* Mutable exchange object for one incoming request. */
    extern class RequestContext {
        val request: ServerRequest
        val routeMatch: RegexMatch?
        val routeParams: Map<String, String>
        fun jsonBody<T>(): T
        fun respond(status: Int = 200, body: Buffer? = null): void
        fun respondText(status: Int = 200, bodyText: String = ""): void
        fun respondJson(body: Object?, status: Int = 200): void
        fun respondHtml(code: Int = 200, builder: HtmlTag.()->void): void
        fun setHeader(name: String, value: String): void
        fun addHeader(name: String, value: String): void
        fun acceptWebSocket(handler: RequestContext.(ServerWebSocket) -> Object?): void
        fun isHandled(): Bool
    }
    
    /* Running listener handle. */
    extern class HttpServerHandle {
        fun localPort(): Int
        fun close(): void
    }
    
    /* Reusable route collection mounted into HttpServer or other Router. */
    extern class Router {
        fun get(path: String|Regex, handler: RequestContext.() -> Object?): Router
        fun getPath(pathTemplate: String, handler: RequestContext.() -> Object?): Router
        fun post(path: String|Regex, handler: RequestContext.() -> Object?): Router
        fun postPath(pathTemplate: String, handler: RequestContext.() -> Object?): Router
        fun put(path: String|Regex, handler: RequestContext.() -> Object?): Router
        fun putPath(pathTemplate: String, handler: RequestContext.() -> Object?): Router
        fun delete(path: String|Regex, handler: RequestContext.() -> Object?): Router
        fun deletePath(pathTemplate: String, handler: RequestContext.() -> Object?): Router
        fun any(path: String|Regex, handler: RequestContext.() -> Object?): Router
        fun anyPath(pathTemplate: String, handler: RequestContext.() -> Object?): Router
        fun ws(path: String|Regex, handler: RequestContext.(ServerWebSocket) -> Object?): Router
        fun wsPath(pathTemplate: String, handler: RequestContext.(ServerWebSocket) -> Object?): Router
        fun fallback(handler: RequestContext.() -> Object?): Router
        fun mount(router: Router): Router
    }
    
    /* HTTP/WebSocket server with built-in router. */
    extern class HttpServer {
        fun get(path: String|Regex, handler: RequestContext.() -> Object?): HttpServer
        fun getPath(pathTemplate: String, handler: RequestContext.() -> Object?): HttpServer
        fun post(path: String|Regex, handler: RequestContext.() -> Object?): HttpServer
        fun postPath(pathTemplate: String, handler: RequestContext.() -> Object?): HttpServer
        fun put(path: String|Regex, handler: RequestContext.() -> Object?): HttpServer
        fun putPath(pathTemplate: String, handler: RequestContext.() -> Object?): HttpServer
        fun delete(path: String|Regex, handler: RequestContext.() -> Object?): HttpServer
        fun deletePath(pathTemplate: String, handler: RequestContext.() -> Object?): HttpServer
        fun any(path: String|Regex, handler: RequestContext.() -> Object?): HttpServer
        fun anyPath(pathTemplate: String, handler: RequestContext.() -> Object?): HttpServer
        fun ws(path: String|Regex, handler: RequestContext.(ServerWebSocket) -> Object?): HttpServer
        fun wsPath(pathTemplate: String, handler: RequestContext.(ServerWebSocket) -> Object?): HttpServer
        fun fallback(handler: RequestContext.() -> Object?): HttpServer
        fun mount(router: Router): HttpServer
        fun listen(port: Int, host: String? = null, backlog: Int = 128): HttpServerHandle
    }

""".trimIndent()

/**
 * Declares the shared header view that both http and http.server import. HttpHeaders extends
 * Map<String, String>, but a map can hold only one value per key, so get returns the first value
 * and getAll returns every value. For example, a response with two Set-Cookie headers yields one
 * value from get and a 2-item list from getAll. names lists each header name once, even when that
 * header repeats.
 */
val http_typesLyng: String = """
    package lyng.io.http.types
    
    /*
        Response/header view that behaves like a map for the first value of each header name.
        Multi-valued headers are exposed through `getAll`.
    */
    extern class HttpHeaders : Map<String, String> {
        /* Return the first value for the given header name, or null when absent. */
        fun get(name: String): String?
        /* Return all values for the given header name, preserving wire order when available. */
        fun getAll(name: String): List<String>
        /* Return distinct header names present in this response. */
        fun names(): List<String>
    }

""".trimIndent()

/**
 * Declares raw TCP and UDP transport on top of SocketAddress and Datagram, which come from the
 * imported net.types package. Both read and receive default to 65536 bytes, which is 64 KiB per
 * call. Their null results mark a clean end or shutdown rather than an error. tcpConnect defaults
 * to no timeout with noDelay on. tcpListen defaults to a backlog of 128 with address reuse on,
 * matching HttpServer.listen's backlog default. udpBind defaults to port 0, which requests an
 * ephemeral port; localAddress then reports the port actually bound. Each isXxxAvailable call lets
 * a caller test one feature before calling its matching constructor.
 */
val netLyng: String = """
    package lyng.io.net
    
    import lyng.io.net.types
    
    /* Connected TCP socket. */
    extern class TcpSocket {
        /* True while the socket remains open. */
        fun isOpen(): Bool
        /* Local bound address after connect/bind. */
        fun localAddress(): SocketAddress
        /* Connected peer address. */
        fun remoteAddress(): SocketAddress
        /* Read up to `maxBytes`; returns null on clean EOF before any data. */
        fun read(maxBytes: Int = 65536): Buffer?
        /* Read one UTF-8 line without trailing newline; null on clean EOF. */
        fun readLine(): String?
        /* Write all bytes from the buffer. */
        fun write(data: Buffer): void
        /* Write UTF-8 encoded text. */
        fun writeUtf8(text: String): void
        /* Flush buffered output if needed by the backend. */
        fun flush(): void
        /* Close the socket. */
        fun close(): void
    }
    
    /* Listening TCP server socket. */
    extern class TcpServer {
        /* True while the listening socket remains open. */
        fun isOpen(): Bool
        /* Actual local bind address. */
        fun localAddress(): SocketAddress
        /* Accept next incoming client connection. */
        fun accept(): TcpSocket
        /* Close the listening socket. */
        fun close(): void
    }
    
    /* Bound UDP socket. */
    extern class UdpSocket {
        /* True while the socket remains open. */
        fun isOpen(): Bool
        /* Actual local bind address. */
        fun localAddress(): SocketAddress
        /* Receive one datagram up to `maxBytes`, or null on clean shutdown. */
        fun receive(maxBytes: Int = 65536): Datagram?
        /* Send one datagram to the provided host and port. */
        fun send(data: Buffer, host: String, port: Int): void
        /* Close the socket. */
        fun close(): void
    }
    
    /* Raw transport networking singleton. */
    extern object Net {
        /* True when at least one transport feature is implemented on this runtime. */
        fun isSupported(): Bool
        /* True when outbound TCP client sockets are available. */
        fun isTcpAvailable(): Bool
        /* True when listening TCP server sockets are available. */
        fun isTcpServerAvailable(): Bool
        /* True when UDP datagram sockets are available. */
        fun isUdpAvailable(): Bool
    
        /* Resolve host name and port into concrete addresses. */
        fun resolve(host: String, port: Int): List<SocketAddress>
    
        /* Connect outbound TCP socket. */
        fun tcpConnect(
            host: String,
            port: Int,
            timeoutMillis: Int? = null,
            noDelay: Bool = true
        ): TcpSocket
    
        /* Start listening TCP server socket. */
        fun tcpListen(
            port: Int,
            host: String? = null,
            backlog: Int = 128,
            reuseAddress: Bool = true
        ): TcpServer
    
        /* Bind UDP socket, using an ephemeral port by default. */
        fun udpBind(
            port: Int = 0,
            host: String? = null,
            reuseAddress: Bool = true
        ): UdpSocket
    }

""".trimIndent()

val net_typesLyng: String = """
    package lyng.io.net.types
    
    /* Address family for resolved or bound endpoints. */
    enum IpVersion {
        IPV4,
        IPV6
    }
    
    /* Concrete socket endpoint. */
    extern class SocketAddress {
        /* Numeric or host-form address string. */
        val host: String
        /* Transport port number. */
        val port: Int
        /* Address family. */
        val ipVersion: IpVersion
        /* True when obtained from DNS resolution rather than raw bind input. */
        val resolved: Bool
        /* Stable printable form such as `127.0.0.1:4040` or `[::1]:4040`. */
        override fun toString(): String
    }
    
    /* Datagram payload paired with sender/peer address. */
    extern class Datagram {
        val data: Buffer
        val address: SocketAddress
    }

""".trimIndent()

/**
 * Declares the WebSocket client. Its sessions return WsMessage from the imported ws.types package,
 * the same type that ServerWebSocket.receive returns in http.server. receive returns null on a
 * clean close, so a loop that reads until null stops when the peer closes normally. close defaults
 * to status 1000 with an empty reason, the same defaults as ServerWebSocket.close. connect accepts
 * headers in the same two vararg forms as Http.get, for example "Authorization" => "Bearer x".
 */
val wsLyng: String = """
    package lyng.io.ws
    
    import lyng.io.ws.types
    
    /* Active WebSocket client session. */
    extern class WsSession {
        /* True while the session remains open. */
        fun isOpen(): Bool
        /* Connected URL string. */
        fun url(): String
        /* Send a text message. */
        fun sendText(text: String): void
        /* Send a binary message. */
        fun sendBytes(data: Buffer): void
        /* Receive next message, or null on clean close. */
        fun receive(): WsMessage?
        /* Close the session with optional status code and reason. */
        fun close(code: Int = 1000, reason: String = ""): void
    }
    
    /* WebSocket client singleton. */
    extern object Ws {
        /* True when WebSocket client support is available on this runtime. */
        fun isSupported(): Bool
    
        /*
            Open a client WebSocket session.
            `headers...` accepts `MapEntry` values such as `"Authorization" => "Bearer x"`
            and 2-item lists such as `["Authorization", "Bearer x"]`.
        */
        fun connect(url: String, headers...): WsSession
    }

""".trimIndent()

/**
 * Declares the message type shared by the ws client and the http.server WebSocket side. isText
 * selects which payload is present: text is non-null only for text messages, and data is non-null
 * only for binary messages. A reader should check isText before reading either field rather than
 * relying on null checks of both.
 */
val ws_typesLyng: String = """
    package lyng.io.ws.types
    
    /* Received WebSocket message. */
    extern class WsMessage {
        /* True when this message carries text payload. */
        val isText: Bool
        /* Text payload for text messages, otherwise null. */
        val text: String?
        /* Binary payload for binary messages, otherwise null. */
        val data: Buffer?
    }

""".trimIndent()
