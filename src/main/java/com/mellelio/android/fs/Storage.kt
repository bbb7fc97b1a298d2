/*
 * Confines the agent's file tools to a set of roots: the private workspace, plus each persisted
 * document-tree grant that maps to an existing real directory. Every operation passes through
 * resolve, which canonicalizes the path and checks it against listRoots. listRoots is rebuilt from
 * the current grants on each call. Bad input is signalled with require (IllegalArgumentException),
 * a failed file-system call with check (IllegalStateException), and success with a one-line
 * message.
 */
package com.mellelio.android.fs

import android.content.Context
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

/**
 * 智能体能碰的文件：私有工作区 filesDir/workspace，加上用户授权过的文档树（映射成真实路径）。
 * 相对路径以工作区为根；落在这些根之外的路径一律拒绝。
 * 文件操作失败时抛异常（消息给模型看），由调用方转成 "ERROR: ..."。
 */
class Storage(private val context: Context) {

    data class Root(val name: String, val dir: File)

    /**
     * The workspace is created on construction, so resolve always has at least this root.
     */
    val workspace: File = File(context.filesDir, "workspace").apply { mkdirs() }

    private fun treeUris() =
        context.contentResolver.persistedUriPermissions.map { it.uri }.filter { DocumentsContract.isTreeUri(it) }

    /** 用户是否授权过文档树。 */
    fun hasUserTree(): Boolean = treeUris().isNotEmpty()

    /** 工作区 + 用户授权的文档树（"primary:Download" → /storage/emulated/0/Download）。 */
    fun listRoots(): List<Root> {
        // Example: tree id "primary:Download" maps to Download under the primary external storage
        // directory, and "sdcard:Music" maps to /storage/sdcard/Music. An id without ':' maps to
        // the volume root. A directory that does not exist is dropped.
        val trees = treeUris().mapNotNull { uri ->
            val parts = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2)
            val volume = if (parts[0] == "primary") Environment.getExternalStorageDirectory() else File("/storage", parts[0])
            val dir = File(volume, parts.getOrElse(1) { "" })
            if (dir.isDirectory) Root(dir.name, dir) else null
        }
        return listOf(Root("workspace", workspace)) + trees
    }

    /** 每个根一行：名字、路径、条目数。 */
    fun workspaceSummary(): String = listRoots().joinToString("\n") { r ->
        "${r.name}: ${r.dir.path}（${r.dir.listFiles()?.size ?: 0} 项）"
    }

    /** 把路径解析成根内的真实文件；越界抛 IllegalArgumentException。 */
    fun resolve(path: String): File {
        val p = path.trim()
        // canonicalFile resolves ".." and symlinks before the check, so a path like "../x"
        // relative to the workspace lands outside it and is rejected.
        val f = (if (p.startsWith("/")) File(p) else File(workspace, p)).canonicalFile
        val inside = listRoots().any { r ->
            val base = r.dir.canonicalPath
            // The trailing slash keeps a sibling such as ".../workspace2" from passing as inside
            // ".../workspace".
            f.path == base || f.path.startsWith("$base/")
        }
        require(inside) { "路径不在可访问的目录里：$path（相对路径以工作区为根）" }
        return f
    }

    private fun existing(path: String): File = resolve(path).also { require(it.exists()) { "不存在：$path" } }

    fun list(path: String): String {
        val dir = existing(path)
        require(dir.isDirectory) { "不是文件夹：$path" }
        // Folders sort first because false orders before true; within each group, names sort
        // case-insensitively.
        val items = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        if (items.isEmpty()) return "${dir.path}（空）"
        return items.joinToString("\n", "${dir.path}\n") { if (it.isDirectory) "${it.name}/" else "${it.name}  ${it.length()} B" }
    }

    fun write(path: String, text: String, append: Boolean): String {
        val f = resolve(path)
        require(!f.isDirectory) { "是文件夹：$path" }
        // Missing parent folders are created, so writing d/a.txt works before d exists. writeText
        // replaces the whole file.
        f.parentFile?.mkdirs()
        if (append) f.appendText(text) else f.writeText(text)
        return "${if (append) "已追加到" else "已写入"} ${f.path}（${f.length()} 字节）"
    }

    fun mkdir(path: String): String {
        val d = resolve(path)
        // This succeeds when the folder already exists. Otherwise a false result from mkdirs
        // becomes an IllegalStateException.
        check(d.isDirectory || d.mkdirs()) { "建不了文件夹：${d.path}" }
        return "文件夹已就绪：${d.path}"
    }

    /** to 不含 '/' 时只是改名（同一文件夹内），否则是移动到该路径。 */
    fun rename(from: String, to: String): String {
        val src = existing(from)
        // A bare name still goes through resolve, so a rename cannot leave the roots. Example:
        // from d/a.txt to c.txt gives d/c.txt.
        val dst = if ('/' in to) resolve(to) else resolve(File(src.parentFile, to.trim()).path)
        // An existing target is refused before renameTo runs, so a rename never overwrites.
        require(!dst.exists()) { "目标已存在：${dst.path}" }
        dst.parentFile?.mkdirs()
        check(src.renameTo(dst)) { "重命名失败：${src.path} → ${dst.path}" }
        return "已移动/改名为 ${dst.path}"
    }

    /** to 是已有文件夹时复制到其中；不覆盖已有文件。 */
    fun copy(from: String, to: String): String {
        val src = existing(from)
        // With overwrite = false, copyRecursively throws instead of replacing a file that already
        // exists at the target.
        val dst = resolve(to).let { if (it.isDirectory) File(it, src.name) else it }
        src.copyRecursively(dst, overwrite = false)
        return "已复制到 ${dst.path}"
    }

    fun delete(path: String): String {
        val f = existing(path)
        // Comparing against each root's canonical path refuses deleting a root itself, for example
        // a path "." that resolves to the workspace.
        require(listRoots().none { it.dir.canonicalPath == f.path }) { "不能删除根目录：${f.path}" }
        check(f.deleteRecursively()) { "删除失败：${f.path}" }
        return "已删除 ${f.path}"
    }
}
