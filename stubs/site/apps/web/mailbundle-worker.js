postMessage({ready: true}); // stand-in for the viewer's mail-bundle worker
