// A page of the screens' stages (src/test/resources/worker/screens.json).
A Weex page
