section: Sports News
subsection: Football
id: 1002
title: City side wins the regional final

<p>The home team won the regional final 2-1 in extra time.</p>
