<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0">
  <Ad id="wrapper">
    <Wrapper>
      <AdSystem>stub ad server</AdSystem>
      <VASTAdTagURI>http://ads.example/vast.xml?user=[user_id]&amp;cb=[CACHEBUSTING]</VASTAdTagURI>
      <Impression>http://track.ads.example/wrapper-impression</Impression>
    </Wrapper>
  </Ad>
</VAST>
