package com.alvator.arch

/**
  * Build information.
  */
case class BuildInfo(elxVersion: String, elxBuild: String, elxCopyright: String, majorVersion: Int)
