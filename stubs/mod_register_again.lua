-- The push server lets a device register its member's account again with a new password: the app
-- forgets its push password at each sign-in (removeXmppUserData) and registers afresh.
module:hook("user-registering", function (user)
	user.allow_reset = user.username;
end);
