package com.alvator.arch

import com.alvator.v2.repository.FileObject

/**
 * A lightweight file holder.
 *
 * Remembers the file's modification time when it is set, so callers can tell whether it has changed.
 */
class FileHolder(init: Option[FileObject] = None) {
	private var _file: Option[FileObject] = init
	private var _snapshot: Long = init map (_.lastModified) getOrElse 0

	def this(fo: FileObject) = this(Some(fo))

	def file() = _file

	def file_=(fo: FileObject) {
		_file = Option(fo)
		// A null argument clears the file and resets the snapshot to 0.
		_snapshot = _file map (_.lastModified) getOrElse 0
	}

	/**
	 * False when no file is held. Otherwise true only if the modification time still equals the
	 * one recorded at the last assignment.
	 */
	def isCurrent = _file map (_.lastModified == _snapshot) getOrElse false
}
