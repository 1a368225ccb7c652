section: Top News
subsection: Local
id: 1001
title: Harbour bridge reopens after repairs
img: http://localhost:18083/bridge.png

<p>The harbour bridge reopened to traffic on Monday after six weeks of repairs.</p>
<p>Buses return to their usual routes from Tuesday.</p>
