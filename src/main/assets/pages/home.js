// The entry stage's page (stage "home" in worker/settings.json).
Belnevex
