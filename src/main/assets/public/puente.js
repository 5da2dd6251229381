// Runs after the agenda wrapper and window.__SELLANOR_APP__: the page reads the app data, and
// nothing may change it afterwards.
(() => {
  if (window !== window.top || !window.__SELLANOR_APP__) return;
  Object.freeze(window.__SELLANOR_APP__);
})();
