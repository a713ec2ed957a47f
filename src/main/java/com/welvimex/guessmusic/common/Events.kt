package com.welvimex.guessmusic.common

/**
 * EventBus events; each carries no data, the receivers read the new state themselves.
 */
class AdEnableEvent

class MusicInfoChangedEvent

class RefreshTaskEvent

class UserCashChangedEvent

class UserCoinsChangedEvent

/**
 * Posted only after userInfo is stored, so receivers read the new value.
 */
class UserInfoChangedEvent
