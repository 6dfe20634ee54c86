[playlist]
NumberOfEntries=2
File1=http://localhost:8000/deep/stream
Title1=Deep House
Length1=-1
File2=http://localhost:8000/house/stream
Title2=House FM
Length2=-1
Version=2
