package com.mellelio.android.server

private const val TAG = "ApiServer"

/**
 * The LAN message service listens on the next port, LAN_PORT 8732.
 */
private const val PORT = 8731

private const val ENGINE_ID = "agent"

/** 局域网消息服务的端口。 */
private const val LAN_PORT = 8732

/** 整理用户长期记忆时给模型的系统提示。 */
private const val MEMORY_SYSTEM = """
你在维护一份关于用户的长期记忆，供手机助手在以后对话时参考。
记忆的形式是一行一条的条目，每条一句话，简洁、具体、长期有用。

输出要求：
- 每行一条，以 "- " 开头，不要编号，不要解释，不要 markdown 代码块。
- 每条尽量带上日期前缀，格式 "- [YYYY-MM-DD] 内容"。
- 内容前可以加一个可选标签（放在日期后面）：[习惯] / [职业] / [App]，不加也可以。
- 只保留稳定、可复用的事实：偏好、习惯、常用软件、身份、重要约定。
  不要记录一次性的临时内容（比如“刚才打开了设置”）。
- 保留原有记忆中仍然成立的内容，合并重复，删掉已经过时的。
"""
